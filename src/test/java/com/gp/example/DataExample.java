package com.gp.example;

import com.gp.bind.BindScanner;
import com.gp.common.GeneralConfig;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.db.JdbiContext;
import com.gp.svc.CommonService;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The library's short example: it registers the database of the settings, lets BindScanner create
 * CommonService and ExampleDAO, writes a row of its own table and reads it back through both.
 * Run it (see the README) with the test classpath, which holds the settings and the MySQL driver.
 */
public class DataExample {

    public static void main(String[] args) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(GeneralConfig.getStringByKey("database.url"));
        dataSource.setUsername(GeneralConfig.getStringByKey("database.user"));
        dataSource.setPassword(GeneralConfig.getStringByKey("database.password"));
        try (dataSource) {
            JdbiContext.instance().register("primary", dataSource);
            BindScanner.instance().scan("com.gp.svc", "com.gp.example");
            CommonService service = BindScanner.instance().getBean(CommonService.class);
            ExampleDAO dao = BindScanner.instance().getBean(ExampleDAO.class);

            dao.createTable();
            InfoId id = IdKeys.getInfoId(ExampleDAO.Key.NOTE, 1L);
            dao.delete(ExampleDAO.Key.NOTE, dao.pair("note_id", id.getId()));
            ExampleDAO.Note note = new ExampleDAO.Note();
            note.setInfoId(id);
            note.setTitle("hello");
            note.getFilter().mark("title");
            System.out.println("written by ExampleDAO.create: " + dao.create(note) + " row, " + id);

            System.out.println("updated by CommonService.update: " + service.update(id, "title", "hello, world") + " row");
            System.out.println("read by CommonService.columns: " + service.columns(id, "note_id", "title"));
            ExampleDAO.Note read = dao.find(id);
            System.out.println("read by ExampleDAO.find: " + read.getInfoId() + " '" + read.getTitle() + "' modified " + read.getModifyTime());
        }
    }
}
