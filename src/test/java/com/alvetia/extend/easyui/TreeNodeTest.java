/*
 * Checks TreeNode.toString on a closed root with one checked leaf. The null child is dropped, the
 * url attribute does not appear, the unset checked flag prints as false, and the leaf's unset
 * state prints as opened.
 */
package com.alvetia.extend.easyui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TreeNodeTest {

	@Test
	public void closedNodeWithChildGivesText() {
		TreeNode root = new TreeNode();
		root.setId("1");
		root.setText("root");
		root.setTarget("_blank");
		root.setAttribute("url", "/root");
		root.setClose();
		TreeNode leaf = new TreeNode();
		leaf.setId("2");
		leaf.setText("leaf");
		leaf.setChecked(true);
		root.addChild(leaf);
		root.addChild(null);
		assertEquals("{id:'1', text:'root', checked:'false', state:'closed', target:'_blank',children:"
				+ "[{id:'2', text:'leaf', checked:'true', state:'opened'}]}", root.toString());
	}
}
