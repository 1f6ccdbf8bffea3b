package com.galtenex.scan.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU figures from the kernel's sysfs, used to size the scan's vote threshold.
 */
public class CpuManager {

    private static final String CPU_DIR = "/sys/devices/system/cpu/";

    /**
     * Highest clock of cpu0 in GHz.
     */
    public static float getMaxCpuFreq() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(CPU_DIR + "cpu0/cpufreq/cpuinfo_max_freq"));
        try {
            // the file holds kHz
            return Long.parseLong(reader.readLine().trim()) / 1000000f;
        } finally {
            reader.close();
        }
    }

    /**
     * Number of cpuN folders, or the processors the VM sees when they cannot be listed.
     */
    public static double getNumberOfCPUCores() {
        File[] cpus = new File(CPU_DIR).listFiles();
        int count = 0;
        if (cpus != null) {
            for (File cpu : cpus) {
                if (cpu.getName().matches("cpu[0-9]+")) {
                    count++;
                }
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }
}
