package com.talbevel.mtoken.k5;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * GATT characteristics the key sends its replies on, per device version. Version 1 is the
 * 0000cc01 service (write characteristic 0000cd20), version 2 the 0000fee9 service (write
 * characteristic d44bc439-...-925416129600). UUIDs are lower case, as BleGattDriveService keys its
 * characteristic map by UUID.toString().
 */
public class GattAttributesUUID {

    public static final List<String> notifyAttributes_V1 = Collections.unmodifiableList(Arrays.asList(
            "0000cd01-0000-1000-8000-00805f9b34fb"));

    public static final List<String> notifyAttributes_V2 = Collections.unmodifiableList(Arrays.asList(
            "d44bc439-abfd-45a2-b575-925416129601"));
}
