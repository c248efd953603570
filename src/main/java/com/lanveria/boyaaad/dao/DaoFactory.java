package com.lanveria.boyaaad.dao;

import com.lanveria.boyaaad.dao.impl.LocalEventDao;

/**
 * Gives out the Dao objects
 */
public class DaoFactory {

	/**
	 * A new LocalEventDao on each call, so it always uses the DBHelper of the latest
	 * AdDataManagement.init (init must have run first).
	 */
	public static LocalEventDao getLocalEventDao() {
		return new LocalEventDao();
	}
}
