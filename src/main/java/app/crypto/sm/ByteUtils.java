package app.crypto.sm;

public class ByteUtils {

	//取源字节数据的范围    		
	/**
	 * @param bytes 原字节数据
	 * @param offset 开始位置
	 * @param length 长度
	 * @return 从offset位置开始到 offset 之后+length的长度的字节数组
	 */
	public static byte[] copyRange(byte[] bytes,int offset,int length) {
		
		// Returns null, not an exception, when length is below 1, bytes is null, offset is at or
		// past the end, or the range overruns.
		if(length<1) return null;
		
		if ((bytes == null)||(bytes.length<offset) || (bytes.length==offset) ||
			(bytes.length<offset+length))
			return null;
		
		byte[] byteCopy = new byte[length];
		
		for (int i=0; i<length;i++) {
			
			byteCopy[i] = bytes[offset+i];
		}
		
		return byteCopy;
	}
}
