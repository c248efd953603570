package com.lanveria.boyaaad.dao;

/**
 * 所有数据库entity的父类, the type a Dao converts to and from rows
 */
public abstract class EntityModel {

	/**
	 * Resets the entity's fields.
	 */
	public abstract void clear();
}
