/*
 * Mutable pair of a numeric category id and a category name; the no-argument constructor leaves
 * the id 0 and the name null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model;

/**
 * 游戏分类实体
 */
public class TamagoCategory {

	/**游戏ID*/
	public int categoryId;
	
	/**游戏名称*/
	public String categoryName;
	
	public TamagoCategory() {
		
	}

	public TamagoCategory(int categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}
}
