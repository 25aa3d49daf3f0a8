/*
 * Holds a module's data access scope: the property names that may be read, the department and duty
 * ID sets tied to the person, and a list of DataFilter rules. It is a plain bean with paired
 * getters and setters and no logic. Each setter stores the collection reference it is given, so
 * later changes to that collection show through the getter. No field is initialized, so every
 * getter returns null until its setter has been called.
 */
package com.gp.dac;

import java.util.List;
import java.util.Set;

/**
 * 控制模块数据访问范围
 * 
 */
public class DataAccess {

	// 数据访问可访字段清单
	private Set<String> props;

	// 本人所属部门ID
	private Set<Long> resideDeptIds;
	// 直属部门ID
	private Set<Long> directDeptIds;
	// 子级部门ID
	private Set<Long> subDeptIds;
	// 本人担任的直属职务ID
	private Set<Long> directDutyIds;
	// 本人担任的子级职务ID
	private Set<Long> subDutyIds;

	// 数据访问过滤器
	public List<DataFilter> dataFilters;

	public Set<String> getProps() {
		return props;
	}

	public void setProps(Set<String> props) {
		this.props = props;
	}

	public Set<Long> getResideDeptIds() {
		return resideDeptIds;
	}

	public void setResideDeptIds(Set<Long> resideDeptIds) {
		this.resideDeptIds = resideDeptIds;
	}

	public Set<Long> getDirectDeptIds() {
		return directDeptIds;
	}

	public void setDirectDeptIds(Set<Long> directDeptIds) {
		this.directDeptIds = directDeptIds;
	}

	public Set<Long> getSubDeptIds() {
		return subDeptIds;
	}

	public void setSubDeptIds(Set<Long> subDeptIds) {
		this.subDeptIds = subDeptIds;
	}

	public Set<Long> getDirectDutyIds() {
		return directDutyIds;
	}

	public void setDirectDutyIds(Set<Long> directDutyIds) {
		this.directDutyIds = directDutyIds;
	}

	public Set<Long> getSubDutyIds() {
		return subDutyIds;
	}

	public void setSubDutyIds(Set<Long> subDutyIds) {
		this.subDutyIds = subDutyIds;
	}

	public List<DataFilter> getDataFilters() {
		return dataFilters;
	}

	public void setDataFilters(List<DataFilter> dataFilters) {
		this.dataFilters = dataFilters;
	}

}
