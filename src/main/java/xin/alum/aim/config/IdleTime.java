package xin.alum.aim.config;

import lombok.Data;

/**
 * 闲置时间
 * 
 **/
@Data
public class IdleTime {
	
	/**
	 * 读事件
	 */
	private long readerTime = 60;
	
	/**
	 * 写事件
	 */
	private long writerTime = 60;
	
	/**
	 * 读写事件
	 */
	private long allTime = 30;
	
	/**
	 * 重试次数
	 */
	private int tyrCount = 5; 
}
