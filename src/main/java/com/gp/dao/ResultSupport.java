/*
 * Builds jdbi RowMappers for subclasses in three ways: wrapping an existing mapper with a
 * post-mapping step, chaining typed column-to-property copies through MapperBuilder, and running a
 * RowParser over a ResultParser through ParserBuilder. Each mapX call on MapperBuilder appends one
 * copy step to a single BiConsumer chain, which build() or extend() runs after the base mapper on
 * each row. PropertyBinder does the same typed copying imperatively, reading by column name from
 * either a raw ResultSet or a ResultParser into a TraceableInfo or PlainInfo. Both builders create
 * per-result helpers (column metadata, the ResultParser) on first use and keep them for later
 * rows.
 */
package com.gp.dao;

import com.google.common.base.Strings;
import com.gp.info.BaseInfo;
import com.gp.info.PlainInfo;
import com.gp.info.TraceableInfo;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jdbi.v3.core.mapper.RowMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResultSupport {
	
	static Logger LOGGER = LoggerFactory.getLogger(ResultSupport.class);
	
	/**
	 * Obtains the parser from Mappers instead of constructing one, unlike ParserBuilder, which
	 * creates its own.
	 */
	protected ResultParser getParser(ResultSet rs){
		return Mappers.getRowParser(rs);
	}
	/**
	 * Runs the base mapper first and then lets extMapper fill extra fields on that same object, so
	 * extMapper always receives a populated instance, and that instance is what the row yields.
	 */
	protected <T> RowMapper<T> extend(RowMapper<T> mapper, DAOSupport.ExtendMapper<T, ResultSet> extMapper){
		return (rs, ctx) -> {
			T info = mapper.map(rs, ctx);
			extMapper.map(info,rs);
			return info;
		};
	}
	/**
	 * Lets the caller register mapX steps on a fresh builder and returns only the accumulated
	 * chain, for pairing with the two-argument extend above; if no step was registered the result
	 * does nothing.
	 */
	protected <T> DAOSupport.ExtendMapper<T, ResultSet> extend(Consumer<MapperBuilder<T>> consumer){
		MapperBuilder<T> builder = new MapperBuilder<>();
		consumer.accept(builder);
		
		return builder.extend();
	}
	
	/**
	 * Like the previous method but binds the chain to mapper, so each row is mapped first and then
	 * every registered copy step runs in registration order.
	 */
	protected <T> RowMapper<T> build(RowMapper<T> mapper, Consumer<MapperBuilder<T>> consumer){
		MapperBuilder<T> builder = new MapperBuilder<>(mapper);
		consumer.accept(builder);
		return builder.build();
	}
	
	/**
	 * The ParserBuilder is captured by the returned lambda, so one ResultParser is shared by all
	 * rows this mapper handles.
	 */
	protected <T> RowMapper<T> parse(DAOSupport.RowParser<T> parser){
		return new ParserBuilder<T>().build(parser);
	}
	
	/**
	 * Parses the row with parser, then hands the object and the same ResultParser to setter for
	 * additional fields.
	 */
	protected <T> RowMapper<T> extend(DAOSupport.RowParser<T> parser, DAOSupport.ExtendParser<T, ResultParser> setter){
		return new ParserBuilder<>(parser).extend(setter);
	}
	
	/**
	 * The four overloads pick the PropertyBinder constructor by info kind and source; the
	 * TraceableInfo overloads mark the binder traceable, which decides the cast used in every
	 * setter.
	 */
	protected PropertyBinder binder(TraceableInfo info, ResultSet rs){
		return new PropertyBinder(info, rs);
	}
	
	protected PropertyBinder binder(PlainInfo info, ResultSet rs){
		return new PropertyBinder(info, rs);
	}
	
	protected PropertyBinder binder(TraceableInfo info, ResultParser rs){
		return new PropertyBinder(info, rs);
	}
	
	protected PropertyBinder binder(PlainInfo info, ResultParser rs){
		return new PropertyBinder(info, rs);
	}
	
	/**
	 * The first ResultSet passed to a mapper built here is wrapped once into rp, and that wrapper
	 * is reused for every later row, so rp is state shared across calls of the mapper.
	 */
	public static class ParserBuilder<T> implements Closeable{
	
		DAOSupport.RowParser<T> parser;
		ResultParser rp = null;
		public ParserBuilder() {}
		public ParserBuilder(DAOSupport.RowParser<T> parser) {
			this.parser = parser;
		}
		
		/**
		 * Uses the parser argument rather than the field, so this works on a builder made with the
		 * no-argument constructor.
		 */
		public RowMapper<T> build(DAOSupport.RowParser<T> parser){
			return (rs,ctx)->{
				
				if(rp == null) {
					rp = new ResultParser(rs);
				}
				return parser.parse(rp, ctx);
			};
		}		
		/**
		 * Uses the parser field, so the builder must have been created with the one-argument
		 * constructor.
		 */
		public RowMapper<T> extend( DAOSupport.ExtendParser<T, ResultParser> setter){
			return (rs, ctx) ->{
				if(rp == null) {
					rp = new ResultParser(rs);
				}
				T info = parser.parse(rp, ctx);
				setter.map(info, rp);
				return info;
			};
		}

		/**
		 * Clearing rp means a mapper from build() that runs afterwards wraps the next ResultSet
		 * afresh.
		 */
		@Override
		public void close() throws IOException {
			parser = null;
			rp = null;
		}
		
	}
	
	/**
	 * mapper is the base mapper used by build(); meta holds column metadata from the first
	 * ResultSet seen and is used to turn column names into indexes.
	 */
	public static class MapperBuilder<T> implements Closeable{
		
		 BiConsumer<T, ResultSet> chain;
		 RowMapper<T> mapper;
		 Mappers.ResultMeta meta;
		
		private MapperBuilder() {
		}
		private MapperBuilder(RowMapper<T> mapper) {
			this.mapper = mapper;
		}	
		
		/**
		 * Reads chain when called, and the returned lambda reads the field again when it runs, so
		 * steps added later are included.
		 */
		public DAOSupport.ExtendMapper<T, ResultSet> extend(){
			if(null == chain) {
				return (info,rs)->{};
			}
			return (info,rs)->chain.accept(info, rs);
		}
		/**
		 * extend() is called on every row, so a step added after build() applies to rows mapped
		 * after that; mapper must be non-null, which only the one-argument constructor provides.
		 */
		public RowMapper<T> build(){
			return (rs,ctx)->{
				T info = mapper.map(rs, ctx);
				extend().map(info, rs);
				return info;
			};
		}
		
		/**
		 * Each mapX appends through andThen, so steps run in call order; for example
		 * mapString("name").mapLong("id") copies name before id.
		 */
		public MapperBuilder<T> mapString(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,String.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, String.class, cols); });
			}
			return this;
		}
		
		public  MapperBuilder<T> mapLong(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Long.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Long.class, cols); });
			}
			return this;
		}
		
		public  MapperBuilder<T> mapInt(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Integer.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Integer.class, cols); });
			}
			return this;
		}
		
		public  MapperBuilder<T> mapShort(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Short.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Short.class, cols); });
			}
			return this;
		}
		
		public  MapperBuilder<T> mapFloat(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Float.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Float.class, cols); });
			}
			return this;
		}
		
		public MapperBuilder<T> mapDouble(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Double.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Double.class, cols); });
			}
			return this;
		}
		
		/**
		 * The conversion to java.util.Date is left to Mappers.getColValue.
		 */
		public MapperBuilder<T> mapDate(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Date.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Date.class, cols); });
			}
			return this;
		}
		
		public MapperBuilder<T> mapBoolean(String... cols) {
			if(null == chain) {
				chain = (info,rs) ->{ _mapProperty(info,rs,Boolean.class, cols); };
			}else {
				chain = chain.andThen((info, rs) ->{ _mapProperty(info, rs, Boolean.class, cols); });
			}
			return this;
		}

		/**
		 * Returns at once for a null or empty column list. The info kind is tested as
		 * TraceableInfo, then PlainInfo, then BaseInfo, and the first match decides the setter; an
		 * object of none of these types gets no values, though the metadata is still loaded.
		 */
		private  void _mapProperty(T info,ResultSet rs, Class<?> clazz, String... cols) {
			if(null == cols || cols.length==0) {
				return;
			}

			int type = -1;
			if(info instanceof TraceableInfo) {
				type = TRACE_TYPE;
			}else if(info instanceof PlainInfo) {
				type = PLAIN_TYPE;
			}else if(info instanceof BaseInfo) {
				type = BASE_TYPE;
			}
			
			// Fetched from the first ResultSet and kept, so later calls, even with another
			// ResultSet, reuse its column indexes.
			if(null == meta) {
				meta = Mappers.getResultMeta(rs);
			}

			// BaseInfo goes through setBaseProperty while the other two kinds use setProperty; in
			// every branch the column name is also the property key.
			if(type == BASE_TYPE) {
				BaseInfo binfo = (BaseInfo)info;
				for(int i=0;i<cols.length;i++) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Map base-info property : {}", cols[i]);
					}
					// A null or empty name inside the list is skipped instead of failing the whole
					// row.
					if(!Strings.isNullOrEmpty(cols[i])) {
						int idx = meta.getIndex(cols[i]);
						binfo.setBaseProperty(cols[i], Mappers.getColValue(rs, idx, clazz));
					}
				}
			}else if(type == PLAIN_TYPE) {
				PlainInfo pinfo = (PlainInfo)info;
				for(int i=0;i<cols.length;i++) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Map plain-info property : {}", cols[i]);
					}
					if(!Strings.isNullOrEmpty(cols[i])) {
						int idx = meta.getIndex(cols[i]);
						pinfo.setProperty(cols[i], Mappers.getColValue(rs, idx, clazz));
					}
				}
				
			}else if(type == TRACE_TYPE) {
				
				TraceableInfo tinfo = (TraceableInfo)info;
				for(int i=0;i<cols.length;i++) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("map trace-info property : {}", cols[i]);
					}
					if(!Strings.isNullOrEmpty(cols[i])) {
						int idx = meta.getIndex(cols[i]);
							tinfo.setProperty(cols[i], Mappers.getColValue(rs, idx, clazz));
					}
				}
			}
		}
		/**
		 * After this, extend() returns a step that does nothing and metadata would be fetched
		 * again on the next copy.
		 */
		@Override
		public void close() throws IOException {
			chain = null;
			mapper = null;
			meta = null;
		}
	}
	
	/**
	 * Tags used only by _mapProperty to record which info kind matched.
	 */
	static int BASE_TYPE = 0;
	static int PLAIN_TYPE = 1;
	static int TRACE_TYPE = 2;
	
	/**
	 * Each constructor sets exactly one of rs and rp; traceable decides whether info is cast to
	 * TraceableInfo or PlainInfo.
	 */
	public  static class PropertyBinder{
		BaseInfo info;
		ResultSet rs;
		ResultParser rp;
		private boolean traceable;
		private PropertyBinder(TraceableInfo info,ResultSet rs) {
			this.info = info;
			this.rs = rs;
			traceable = true;
		}
		private PropertyBinder(PlainInfo info,ResultSet rs) {
			this.info = info;
			this.rs = rs;
			traceable = false;
		}
		
		private PropertyBinder(TraceableInfo info,ResultParser rp) {
			this.info = info;
			this.rp = rp;
			traceable = true;
		}
		private PropertyBinder(PlainInfo info,ResultParser rp) {
			this.info = info;
			this.rp = rp;
			traceable = false;
		}
		
		/**
		 * For each name, reads the column of that name with the matching getter and stores it
		 * under the same key; rs is used when set, otherwise rp, and if neither is set the name is
		 * skipped. Returns this so calls chain, e.g. binder(info, rs).setInt("a").setString("b").
		 * A failing read throws SQLException and leaves earlier names already set.
		 */
		public PropertyBinder setInt(String... props) throws SQLException {
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getInt(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getInt(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getInt(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getInt(prop));
					}
				}
			}
			return this;
		}
		public PropertyBinder setString(String... props) throws SQLException {
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getString(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getString(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getString(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getString(prop));
					}
				}
			}
			
			return this;
		}
		/**
		 * Same pattern as setInt; when read through rs the value is a java.sql.Timestamp, and SQL
		 * NULL stays null.
		 */
		public PropertyBinder setTimestamp(String... props) throws SQLException{
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getTimestamp(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getTimestamp(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getTimestamp(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getTimestamp(prop));
					}
				}
			}
			
			return this;
		}
		public PropertyBinder setLong(String... props) throws SQLException{
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getLong(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getLong(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getLong(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getLong(prop));
					}
				}
			}
			
			return this;
		}
		public PropertyBinder setFloat(String... props) throws SQLException {
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getFloat(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getFloat(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getFloat(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getFloat(prop));
					}
				}
			}
			
			return this;
		}
		public PropertyBinder setDouble(String... props) throws SQLException{
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getDouble(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getDouble(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getDouble(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getDouble(prop));
					}
				}
			}
			return this;
		}
		public PropertyBinder setBoolean(String... props) throws SQLException{
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getBoolean(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getBoolean(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getBoolean(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getBoolean(prop));
					}
				}
			}
			
			return this;
		}
		public PropertyBinder setShort(String... props) throws SQLException{
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getShort(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getShort(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getShort(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getShort(prop));
					}
				}
			}
			
			return this;
		}
		/**
		 * Same pattern with getByte; as with the other primitive getters of ResultSet, a SQL NULL
		 * read through rs comes back as 0 rather than null.
		 */
		public PropertyBinder setByte(String... props) throws SQLException{
			for(String prop: props) {
				if(traceable) {
					if(null != rs) {
						((TraceableInfo)info).setProperty(prop,rs.getByte(prop));
					}else if(null != rp) {
						((TraceableInfo)info).setProperty(prop,rp.getByte(prop));
					}
				}else {
					if(null != rs) {
						((PlainInfo)info).setProperty(prop,rs.getByte(prop));
					}else if(null != rp) {
						((PlainInfo)info).setProperty(prop,rp.getByte(prop));
					}
				}
			}
			
			return this;
		}
	}
	
}
