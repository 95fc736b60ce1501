/*
 * Models a tree node holding an id, text, a check flag, a target, an open or closed state, string
 * attributes and child nodes. toString renders the node, and recursively its children, as an
 * object literal with single-quoted values.
 */
package com.alvetia.extend.easyui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    public static final String STATE_OPEN ="opened";
    private static final String STATE_CLOSE = "closed";
    private String id;

    private String text;
    private boolean checked;
    private String target;
    private String state = STATE_OPEN;
    private Map<String, String> attributes = new HashMap<String, String>();
    private List<TreeNode> children = new ArrayList<TreeNode>();

    public String getId(){
        return this.id;
    }

    /**
     * Null keys are ignored, as they are in getAttribute (which then returns null) and in
     * removeAttribute.
     */
    public void setAttribute(String key,String value){
        if(key ==null){
            return;
        }
        attributes.put(key,value);
    }

    public String getAttribute(String  key){
        if(key ==null){
            return null;
        }
        return attributes.get(key);
    }
    public  void removeAttribute(String key){
        if(key==null){
            return ;
        }
        attributes.remove(key);
    }

    public Map<String ,String> getAttributes(){
        return this.attributes;
    }

    public void setId(String id){
        this.id=id;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text){
        this.text = text;
    }

    public boolean isChecked(){
        return checked;
    }

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target){
        this.target=target;
    }
    public void addChild(TreeNode child){
        if(child ==null){
            return ;
        }
        children.add(child);
    }
    public  void removeChild(TreeNode child){
        if(child==null){
            return ;
        }
        this.children.remove(child);
    }
    /**
     * The live list is returned, so callers can add children that skip addChild's null check.
     */
    public List<TreeNode> getChildren(){
        return this.children;
    }

    @Override
    public String toString(){
        StringBuilder json = new StringBuilder();
        json.append("{");
        if(id==null){
            // A missing id is filled from System.nanoTime() and stored, so later calls print the
            // same id.
            id = Long.toString(System.nanoTime());
        }
        json.append("id:'").append(id).append("'");
        // String.valueOf turns a null text into "null". Backslashes are doubled before quotes are
        // escaped, so a'b prints as a\'b without its new backslash being doubled again.
        json.append(", text:'").append(String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")).append("'");
        json.append(", checked:'").append(checked).append("'");
        json.append(", state:'").append(state).append("'");
        if(target !=null){
            json.append(", target:'").append(target).append("'");
        }
        if(!children.isEmpty()){
            // The list's own toString gives [child, child], with each child rendered by this
            // method.
            json.append(",children:").append(children);
        }
        json.append("}");
        return json.toString();
    }

    public boolean isOpen(){
        return  STATE_OPEN.equals(state);
    }
    public boolean isClose(){
        return !isOpen();
    }
    public void setOpen() {
        state = STATE_OPEN;
    }

    public String getState(){return this.state ;}

    public void setClose() { state = STATE_CLOSE;}
}
