/*
 * Builds two static lookup tables keyed by scanned URL strings, filled once when the class loads.
 * specialQRCodes maps one URL to itself, every entry of OfflineUAIDs10mmx10mm to OfflineBatchId,
 * and every entry of OfflineUAIDs5mmx5mm to OfflineBatchId5mmx5mm. specialMagic holds a subset of
 * the 5mm URLs as keys only. Static initializers run in textual order, so both arrays and both
 * maps exist before the static block reads and fills them.
 */
package com.galtenex.scan.debug;

import java.util.HashMap;
import java.util.Map;

import app.strings.C;


public class SecureQRConstants {
	
	private static final String OfflineBatchId = "OfflineBatchId";
	private static final String OfflineBatchId5mmx5mm = "goo.gl";
	
	/**
	 * Public and mutable, so any caller can add or replace entries after class load; lookups
	 * elsewhere see those changes.
	 */
	public static final Map<String, String> specialQRCodes = new HashMap<>();
	public static final Map<String, byte[]> specialMagic = new HashMap<>();
	
	
	/**
	 * Fifty entries: the first is the string returned by C.a(2037) at class load, the other
	 * forty-nine are fixed literals; each becomes a specialQRCodes key with value OfflineBatchId.
	 */
	private static final String[] OfflineUAIDs10mmx10mm = {
		C.a(2037) ,
		
		"http://demo.qrvendor.example/q?u=002" ,
		"http://demo.qrvendor.example/q?u=003" ,
		"http://demo.qrvendor.example/q?u=004" ,
		"http://demo.qrvendor.example/q?u=005" ,
		"http://demo.qrvendor.example/q?u=006" ,
		"http://demo.qrvendor.example/q?u=007" ,
		"http://demo.qrvendor.example/q?u=008" ,
		"http://demo.qrvendor.example/q?u=009" ,
		"http://demo.qrvendor.example/q?u=010" ,
		"http://demo.qrvendor.example/q?u=011" ,
		"http://demo.qrvendor.example/q?u=012" ,
		"http://demo.qrvendor.example/q?u=013" ,
		"http://demo.qrvendor.example/q?u=014" ,
		"http://demo.qrvendor.example/q?u=015" ,
		"http://demo.qrvendor.example/q?u=016" ,
		"http://demo.qrvendor.example/q?u=017" ,
		"http://demo.qrvendor.example/q?u=018" ,
		"http://demo.qrvendor.example/q?u=019" ,
		"http://demo.qrvendor.example/q?u=020" ,
		"http://demo.qrvendor.example/q?u=021" ,
		"http://demo.qrvendor.example/q?u=022" ,
		"http://demo.qrvendor.example/q?u=023" ,
		"http://demo.qrvendor.example/q?u=024" ,
		"http://demo.qrvendor.example/q?u=025" ,
		"http://demo.qrvendor.example/q?u=026" ,
		"http://demo.qrvendor.example/q?u=027" ,
		"http://demo.qrvendor.example/q?u=028" ,
		"http://demo.qrvendor.example/q?u=029" ,
		"http://demo.qrvendor.example/q?u=030" ,
		"http://demo.qrvendor.example/q?u=031" ,
		"http://demo.qrvendor.example/q?u=032" ,
		"http://demo.qrvendor.example/q?u=033" ,
		"http://demo.qrvendor.example/q?u=034" ,
		"http://demo.qrvendor.example/q?u=035" ,
		"http://demo.qrvendor.example/q?u=036" ,
		"http://demo.qrvendor.example/q?u=037" ,
		"http://demo.qrvendor.example/q?u=038" ,
		"http://demo.qrvendor.example/q?u=039" ,
		"http://demo.qrvendor.example/q?u=040" ,
		"http://demo.qrvendor.example/q?u=041" ,
		"http://demo.qrvendor.example/q?u=042" ,
		"http://demo.qrvendor.example/q?u=043" ,
		"http://demo.qrvendor.example/q?u=044" ,
		"http://demo.qrvendor.example/q?u=045" ,
		"http://demo.qrvendor.example/q?u=046" ,
		"http://demo.qrvendor.example/q?u=047" ,
		"http://demo.qrvendor.example/q?u=048" ,
		"http://demo.qrvendor.example/q?u=049" ,
		"http://demo.qrvendor.example/q?u=050" ,
	};
	
	
	/**
	 * Fifty entries, each mapped to OfflineBatchId5mmx5mm; the first ten in this order are also
	 * the specialMagic keys.
	 */
	private static final String[] OfflineUAIDs5mmx5mm = {
		"http://goo.gl/7xXiMi" ,
		"http://goo.gl/FGkoa9" ,
		"http://goo.gl/xQeBWM" ,
		"http://goo.gl/52UFYS" ,
		"http://goo.gl/GU2uCx" ,
		"http://goo.gl/9ccNv3" ,
		"http://goo.gl/AYitM6" ,
		"http://goo.gl/RmV1Wz" ,
		"http://goo.gl/6ixWQu" ,
		"http://goo.gl/rfWg8T" ,
		"http://goo.gl/jjDPDt" ,
		"http://goo.gl/hqTHuW" ,
		"http://goo.gl/XsGmyg" ,
		"http://goo.gl/3S6ZkG" ,
		"http://goo.gl/1Fs3Qg" ,
		"http://goo.gl/UxqtNC" ,
		"http://goo.gl/Rz5bao" ,
		"http://goo.gl/tu25Ue" ,
		"http://goo.gl/GTKDNy" ,
		"http://goo.gl/5jdpxh" ,
		"http://goo.gl/EMKojB" ,
		"http://goo.gl/vrKux5" ,
		"http://goo.gl/aHSk4f" ,
		"http://goo.gl/TY4HBt" ,
		"http://goo.gl/yaAPbx" ,
		"http://goo.gl/be1dUs" ,
		"http://goo.gl/8NAeii" ,
		"http://goo.gl/GUZuPQ" ,
		"http://goo.gl/emCn9H" ,
		"http://goo.gl/QiyUhW" ,
		"http://goo.gl/FTt5Bs" ,
		"http://goo.gl/K5VgK7" ,
		"http://goo.gl/VJz2jB" ,
		"http://goo.gl/m3hgwR" ,
		"http://goo.gl/odm5KJ" ,
		"http://goo.gl/pMRH2W" ,
		"http://goo.gl/515kHM" ,
		"http://goo.gl/GUDr3a" ,
		"http://goo.gl/XZoFyn" ,
		"http://goo.gl/2VHBiL" ,
		"http://goo.gl/aJVBqC" ,
		"http://goo.gl/wLAZVM" ,
		"http://goo.gl/cdNmzi" ,
		"http://goo.gl/7LnCu5" ,
		"http://goo.gl/XHQBSw" ,
		"http://goo.gl/iqrqiX" ,
		"http://goo.gl/SJTw7B" ,
		"http://goo.gl/HVF7Jd" ,
		"http://goo.gl/M1aPWb" ,
		"http://goo.gl/5DHZTv" ,
	};
	
	static {
		// Unlike the batch entries below, this key maps to its own string rather than to a batch
		// id.
		specialQRCodes.put("http://www.qrvendor.example/q?u=p_iJM0xYbYLskGz1" , "http://www.qrvendor.example/q?u=p_iJM0xYbYLskGz1");
		
		if (true) {
			for (String url : OfflineUAIDs10mmx10mm) {
				specialQRCodes.put(url, OfflineBatchId);
			}				
		}
		
		if (true) {
			// Runs after the 10mm loop, so a URL listed in both arrays would keep the 5mm value,
			// because put replaces an existing mapping.
			for (String url : OfflineUAIDs5mmx5mm) {
				specialQRCodes.put(url, OfflineBatchId5mmx5mm);
			}				
		}	
		
		// Every value here is null, so get returns null for these keys and for absent ones alike;
		// membership has to be tested with containsKey.
		specialMagic.put("http://goo.gl/7xXiMi" , null);
		specialMagic.put("http://goo.gl/FGkoa9" , null);
		specialMagic.put("http://goo.gl/xQeBWM" , null);
		specialMagic.put("http://goo.gl/52UFYS" , null);
		specialMagic.put("http://goo.gl/GU2uCx" , null);
		specialMagic.put("http://goo.gl/9ccNv3" , null);
		specialMagic.put("http://goo.gl/AYitM6" , null);
		specialMagic.put("http://goo.gl/RmV1Wz" , null);
		specialMagic.put("http://goo.gl/6ixWQu" , null);
		specialMagic.put("http://goo.gl/rfWg8T" , null);
	}
}
