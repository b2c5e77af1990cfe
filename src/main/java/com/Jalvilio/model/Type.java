/*
 * Mutable node of a type hierarchy: each entry has its own typeId and name plus the typeId of its
 * parent.
 */
package com.Jalvilio.model;

public class Type {
    /**
     * An unset parentId reads as 0, indistinguishable here from an explicit 0.
     */
    private int parentId;
    private int typeId;
    private String typeName;

    public int getParentId(){
        return parentId;
    }
    public int getTypeId(){
        return typeId;
    }
    public String getTypeName(){
        return typeName;
    }
    public void  setParentId(int i){
        parentId = i;
    }
    public void setTypeId(int i ){
        typeId = i;
    }
    public void setTypeName(String s){
        typeName = s;
    }
}
