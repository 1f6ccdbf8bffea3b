/*
 * Holds thirteen independent double values, T1 to T13, each with a plain getter and setter and
 * each defaulting to 0.0 until it is set.
 */
package com.galtenex.scan.vo;

public class TValue {
	/**
	 * No setter validates its value or links it to another field, so NaN or infinities are stored
	 * exactly as given.
	 */
	private double T1;
	private double T2;
	private double T3;
	private double T4;
	private double T5;
	private double T6;
	private double T7;
	private double T8;
	private double T9;
	private double T10;
	private double T11;
	private double T12;
	private double T13;

	public double getT1() {
		return T1;
	}

	public void setT1(double t1) {
		T1 = t1;
	}

	public double getT2() {
		return T2;
	}

	public void setT2(double t2) {
		T2 = t2;
	}

	public double getT3() {
		return T3;
	}

	public void setT3(double t3) {
		T3 = t3;
	}

	public double getT4() {
		return T4;
	}

	public void setT4(double t4) {
		T4 = t4;
	}

	public double getT5() {
		return T5;
	}

	public void setT5(double t5) {
		T5 = t5;
	}

	public double getT6() {
		return T6;
	}

	public void setT6(double t6) {
		T6 = t6;
	}

	public double getT7() {
		return T7;
	}

	public void setT7(double t7) {
		T7 = t7;
	}

	public double getT8() {
		return T8;
	}

	public void setT8(double t8) {
		T8 = t8;
	}

	public double getT9() {
		return T9;
	}

	public void setT9(double t9) {
		T9 = t9;
	}

	public double getT10() {
		return T10;
	}

	public void setT10(double t10) {
		T10 = t10;
	}

	public double getT11() {
		return T11;
	}

	public void setT11(double t11) {
		T11 = t11;
	}

	public double getT12() {
		return T12;
	}

	public void setT12(double t12) {
		T12 = t12;
	}

	public double getT13() {
		return T13;
	}

	public void setT13(double t13) {
		T13 = t13;
	}
}
