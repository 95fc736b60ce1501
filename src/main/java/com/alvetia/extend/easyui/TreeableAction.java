package com.alvetia.extend.easyui;

/**
 * <p>TreeableAction 树形结构UI支持</p>
 */
public interface TreeableAction {

	/**
	 * 设置id
	 *
	 * @param id id
	 */
	void setId(String id);

}
