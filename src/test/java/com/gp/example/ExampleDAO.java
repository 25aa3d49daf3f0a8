/*
 * Gives the example a DAO over example_note that is built on the ExtendDAO defaults. Key tells
 * those defaults the table name and id column, and its empty trace column marks a table with no
 * trace column. createTable must run before the other calls, and find reads a row back into a Note
 * through the kept mapper.
 */
package com.gp.example;

import com.gp.bind.BindComponent;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.dao.DAOSupport;
import com.gp.dao.ExtendDAO;
import com.gp.info.TraceableInfo;

import org.jdbi.v3.core.mapper.RowMapper;

/**
 * The example's DAO over its table example_note; BindScanner creates it and injects its JdbiContext.
 */
@BindComponent
public class ExampleDAO extends DAOSupport implements ExtendDAO {

    public enum Key implements Identifier {
        NOTE;

        @Override
        public String schema() {
            return "example_note";
        }

        @Override
        public String idColumn() {
            return "note_id";
        }

        @Override
        public String traceColumn() {
            return "";
        }
    }

    public static class Note extends TraceableInfo {

        private static final long serialVersionUID = 1L;

        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * build runs the lambda first, which creates the Note and sets its id from note_id, and then
     * applies the column mappings for title and modify_time.
     */
    private final RowMapper<Note> mapper = build((rs, ctx) -> {
        Note note = new Note();
        note.setInfoId(IdKeys.getInfoId(Key.NOTE, rs.getLong("note_id")));
        return note;
    }, b -> b.mapString("title").mapDate("modify_time"));

    public void createTable() {
        // IF NOT EXISTS lets the example run again without failing on an existing table.
        update("CREATE TABLE IF NOT EXISTS example_note (note_id BIGINT PRIMARY KEY, title VARCHAR(64),"
                + " modifier_uid BIGINT, modify_time DATETIME)");
    }

    public Note find(InfoId id) {
        // The note_id pair is the only condition, so this returns at most the one row with that
        // primary key.
        return row(Key.NOTE, mapper, KVPair.newPair("note_id", id.getId()));
    }
}
