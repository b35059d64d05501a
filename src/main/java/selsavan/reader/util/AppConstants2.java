package selsavan.reader.util;

/**
 * 存储常量
 *
 */
public interface AppConstants2 {
	
	/**
	 * Constants-only interface; implementors inherit APP_NAME directly.
	 */
	String APP_NAME = "xk_app";
}
