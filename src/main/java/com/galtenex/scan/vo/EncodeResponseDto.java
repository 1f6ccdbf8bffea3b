package com.galtenex.scan.vo;

/**
 * Encoded server reply of BaseEncodeAsynchTask; the task keeps the reply as text, so this holds
 * nothing yet.
 */
public class EncodeResponseDto {
}
