package com.gp.dao;

import com.gp.bind.BindComponent;

/**
 * A caller's DAO that takes every ExtendDAO default.
 */
@BindComponent
public class DataExtDAO extends DAOSupport implements ExtendDAO {
}
