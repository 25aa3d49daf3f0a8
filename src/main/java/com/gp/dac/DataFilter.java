package com.gp.dac;

/**
 * A filter on the data a module may access, held in DataAccess.
 */
public class DataFilter {
}
