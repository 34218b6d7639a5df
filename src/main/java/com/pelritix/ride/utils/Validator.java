package com.pelritix.ride.utils;

import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * 
 * @ClassName: Validator
 * @Description: 文本框校验接口
 * 
 */
public interface Validator extends TextWatcher, InputFilter {
	/**
	 * 文本长度是否到达限额
	 * 
	 * @return
	 */

	public boolean hasFullLength();

	/**
	 * 文字校验
	 * 
	 * @return
	 */
	public boolean isValid();

	/**
	 * 输入值
	 * 
	 * @return
	 */
	public String getValue();

}
