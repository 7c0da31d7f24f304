/*
 * Wire formats a channel can use. Each constant carries a fixed numeric code, and valueOf(int)
 * maps that code back to the constant.
 */
package xin.alum.aim.config;

/**
 * 默认AIM数据传输协议
 * 
 **/
public enum DataAgreement {
	/**
	 * 文本格式
	 */
	Text("Text", 0),

	/**
	 * Json格式
	 */
	Json("Json", 1),

	/**
	 * 二进制数组
	 */
	Binary("Binary", 2),
	
	/**
	 * ProtoBuf协议
	 */
	ProtoBuf ("ProtoBuf", 3),

	/**
	 * TLV协议
	 */
	Tlv("Tlv", 4);
	private String name;
	private int value;

	private DataAgreement(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Scans the constants in order. An unknown code such as 7 returns null instead of throwing.
	 */
	public static DataAgreement valueOf(int value) {
		for (DataAgreement c : DataAgreement.values()) {
			if (c.value == value) {
				return c;
			}
		}
		return null;
	}
}
