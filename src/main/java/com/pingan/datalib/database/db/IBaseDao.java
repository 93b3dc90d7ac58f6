/*
 * Create, read, update and delete contract for one entity type, where an entity instance also
 * serves as the match condition.
 */
package com.pingan.datalib.database.db;

import java.util.List;

/**
 * 增 删  改  查
 */
public interface IBaseDao<T> {
	 long insert(T entity);
	 long update(T entity,T where);
	 int delete(T where);
	 List<T> query(T where);


	 List<T> query(T where,
				   String orderBy, Integer startIndex, Integer limit);
}
