/*
 * Migration helpers for the Chapter and DownInfo tables of the download database, built on xUtils
 * DbUtils. onUpgrade logs the old and new versions. The private steps form a chain: each step
 * applies its own changes and then calls the next, so starting at version N runs every later step
 * in order, ending with the 8-to-now step. Most steps add missing columns. The 5-to-now step
 * rebuilds the chapter table with renamed columns by copying rows through a temporary table, and
 * the 7-to-now step renames two tables. Each helper prints and swallows its own errors, so the
 * later steps still run.
 */
package com.evvifen.enterprise.foundation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownInfo;
import com.evvifen.enterprise.utils.Logger;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.table.Table;
import com.lidroid.xutils.exception.DbException;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

@Keep
public class DownloadDbUpgradeListener implements DbUtils.DbUpgradeListener {
    @Override
    public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
        Logger.error("onUpgrade=====oldVersion:" + oldVersion + "," + "newVersion:" + newVersion);
    }

    private void updateDbFrom8ToNowVersion(DbUtils dbUtils) {
        // Columns are added only when absent, so running this step twice changes nothing further.
        updateTableAddColumn(dbUtils, Chapter.class, "type");
        updateTableAddColumn(dbUtils, Chapter.class, "moduleId"); // 模块Id
    }

    private void updateDbFrom7ToNowVersion(DbUtils dbUtils) {
        // Each rename opens download.db directly; if the old table is absent or the new name is
        // taken, the error is printed and the chain continues.
        updateTableName("com_evvifen_student_beans_Chapter", "chapter_t");
        updateTableName("com_evvifen_student_beans_DownInfo", "down_info_t");

        updateDbFrom8ToNowVersion(dbUtils);
    }

    private void updateDBfrom6ToNowVersion(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, Chapter.class, "errorCode");
        updateTableAddColumn(dbUtils, Chapter.class, "errorMsg");

        updateDbFrom7ToNowVersion(dbUtils);
    }

    private void updateDBfrom5ToNowVersion(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, Chapter.class, "localVersion"); // 版本

        // Keys are the old column names and values are the names used by the rebuilt table; a key
        // mapped to itself keeps its name.
        ConcurrentHashMap colNames = new ConcurrentHashMap<String, String>();
        colNames.put("id", "lessonId");
        colNames.put("course_name", "courseName");
        colNames.put("course_author", "courseAuthor");
        colNames.put("img_url", "img_url");
        colNames.put("title", "lessonTitle");
        colNames.put("isFree", "isFree");
        colNames.put("period", "duration");
        colNames.put("isRead", "isRead");
        colNames.put("course_id", "courseId");
        // Putting isFree a second time replaces the earlier value, so the old isFree column is
        // copied into isLook, not into isFree.
        colNames.put("isFree", "isLook");
        colNames.put("download_url", "download_url");
        colNames.put("finishRate", "finishRate");
        colNames.put("lastTime", "lastTime");
        colNames.put("size", "size");
        colNames.put("totalsize", "totalsize");
        colNames.put("state", "state");
        colNames.put("progress", "progress");
        colNames.put("fileLength", "fileLength");
        colNames.put("user_id", "user_id");
        colNames.put("mChapterGroupId", "mChapterGroupId");
        colNames.put("time_out_date", "time_out_date");
        colNames.put("application_for_drawback", "application_for_drawback");
        colNames.put("fileSavePath", "fileSavePath");
        colNames.put("chapterTotalCount", "chapterTotalCount");
        colNames.put("download_url_high_quality", "download_url_high_quality");
        colNames.put("indexInCoursedetail", "indexInCoursedetail");
        colNames.put("end_time", "endTime");
        colNames.put("start_time", "startTime");
        colNames.put("is_studyCode", "isStudyCode");
        colNames.put("localVersion", "localVersion");

        // Every key of colNames must exist in the old table. If one is missing the copy fails, the
        // error is printed, and the rename and the new table already created remain.
        updateColumnName(dbUtils,
                Chapter.class, "com_evvifen_student_beans_Chapter", "tmp_chapter_table", colNames);


        updateDBfrom6ToNowVersion(dbUtils);
    }

    private void updateDBfrom4ToNowVersion(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, Chapter.class, "is_studyCode");

        updateDBfrom5ToNowVersion(dbUtils);
    }

    private void updateDBfrom3ToNowVersion(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, Chapter.class, "video_status");
        updateTableAddColumn(dbUtils, Chapter.class, "start_time");
        updateTableAddColumn(dbUtils, Chapter.class, "end_time");
        updateTableAddColumn(dbUtils, Chapter.class, "orig_type");

        updateDBfrom4ToNowVersion(dbUtils);
    }

    private void updateDBfrom2ToNowVersion(DbUtils dbUtils) {
        // 增加 mChapterGroupId 字段
        updateTableAddColumn(dbUtils, Chapter.class, "mChapterGroupId");

        updateDBfrom3ToNowVersion(dbUtils);
    }

    private void updateDBfrom1ToNowVersion(DbUtils dbUtils) {

        updateChapterTable(dbUtils);
        updateDownInfoTable(dbUtils);

        updateDBfrom2ToNowVersion(dbUtils);
    }

    private void updateDownInfoTable(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, DownInfo.class, "time_out_date"); // 过期时间
        updateTableAddColumn(dbUtils, DownInfo.class, "application_for_drawback"); // 退款申请中
    }

    private void updateChapterTable(DbUtils dbUtils) {
        updateTableAddColumn(dbUtils, Chapter.class, "time_out_date"); // 过期时间
        updateTableAddColumn(dbUtils, Chapter.class, "application_for_drawback"); // 退款申请中
        updateTableAddColumn(dbUtils, Chapter.class, "fileSavePath"); // 文件存储路径
        updateTableAddColumn(dbUtils, Chapter.class, "chapterTotalCount"); // 课程总课时
        updateTableAddColumn(dbUtils, Chapter.class, "hasAddToDownloadList"); // 是否已经添加到下载列表
        updateTableAddColumn(dbUtils, Chapter.class, "download_url_high_quality"); // 高清视频下载地址
        // The only column here added with an explicit type, INTEGER; every other added column is
        // TEXT.
        updateTableAddColumn(dbUtils, Chapter.class, "indexInCoursedetail", "INTEGER"); // 课时在总课程中的位置
    }

    /**
     * 修改表中的部分字段名称
     *
     * @param colNames  字段map对应map key: oldColName 字段原始字段名称, value:代表修改之后的字段名称
     * @param tableName 表的名称
     */
    private void updateColumnName(DbUtils dbUtils, Class<?> clazz, String tableName, String tmpTable, ConcurrentHashMap<String, String> colNames) {
        try {
            // The steps run in this order: build the copy statement, rename the old table to
            // tmpTable, create the new table, copy the rows, drop tmpTable. No transaction wraps
            // them, so a failure partway leaves the earlier steps in effect.
            StringBuilder sql = buildCopySql(dbUtils, clazz, tmpTable, colNames);

            int newVersion = 9;
            // Opens download.db from the app's database path directly rather than through dbUtils,
            // and sets its user version to 9 before changing any table.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CtoApplication.getInstance().getDatabasePath("download.db"), null);
            db.setVersion(newVersion);
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tmpTable);
            createNewTable(dbUtils, db, clazz);

            Log.i("UPDATE_DB", "SQL: " + sql.toString());
            db.execSQL(sql.toString());
            db.execSQL("DROP TABLE " + tmpTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNewTable(DbUtils dbUtils, SQLiteDatabase db, Class<?> clazz) throws DbException {
        StringBuilder cs = new StringBuilder();
        Table info = Table.get(dbUtils, clazz);
        // Only the table name comes from clazz. The column list is fixed, with lessonId as primary
        // key, and each value in colNames has to appear in it for the copy to succeed.
        cs.append("CREATE TABLE ").append(info.tableName)
                .append(" ( 'lessonId'  TEXT PRIMARY KEY,'endTime'  TEXT,'size'  INTEGER,'progress'  INTEGER,'mChapterGroupId'  TEXT,'startTime'  TEXT,'isLook'  TEXT,'application_for_drawback'  TEXT,'totalsize'  INTEGER,'indexInCoursedetail'  INTEGER," +
                        "'download_url_high_quality'  TEXT,'courseName'  TEXT,'courseAuthor'  TEXT,'img_url'  TEXT,'lastTime'  TEXT,'time_out_date'  TEXT,'isRead'  TEXT,'isFree'  TEXT,'fileSavePath'  TEXT,'finishRate'  TEXT," +
                        "'courseId'  TEXT,'state'  INTEGER,'download_url'  TEXT,'chapterTotalCount'  TEXT,'lessonTitle'  TEXT,'hasAddToDownloadList'  TEXT,'duration'  TEXT," +
                        "'user_id'  TEXT,'fileLength'  INTEGER ,'isStudyCode' TEXT,'localVersion' TEXT)");
        db.execSQL(cs.toString());
    }

    @NonNull
    private StringBuilder buildCopySql(DbUtils dbUtils, Class<?> clazz, String tmpTable, ConcurrentHashMap<String, String> colNames) {
        StringBuilder sql = new StringBuilder();
        StringBuilder newColString = new StringBuilder();
        StringBuilder oldColString = new StringBuilder();
        buildColNames(colNames, newColString, oldColString);
        // Produces INSERT INTO table ( new names ) SELECT old names FROM tmpTable. For example,
        // {id: lessonId, title: lessonTitle} can give INSERT INTO t ( lessonId,lessonTitle )
        // SELECT id,title FROM tmp.
        sql.append("INSERT INTO ").append(Table.get(dbUtils, clazz).tableName).append(" ( ")
                .append(newColString.toString()).append(" ) SELECT ").append(oldColString.toString())
                .append(" FROM ").append(tmpTable);
        return sql;
    }

    // Collects the map values (new names) into newColString and the map keys (old names) into oldColString.
    private void buildColNames(ConcurrentHashMap<String, String> colNames, StringBuilder newColString, StringBuilder oldColString) {
        // Map order is unspecified, but keys and values come from the same pass, so the two lists
        // stay paired by position. The last item gets no trailing comma, and an empty map leaves
        // both builders empty.
        for (Iterator<String> iterator = colNames.keySet().iterator(); iterator.hasNext(); ) {
            String oldColName = iterator.next();
            String newColName = colNames.get(oldColName);
            if (iterator.hasNext()) {
                oldColString.append(oldColName).append(",");
                newColString.append(newColName).append(",");
            } else {
                oldColString.append(oldColName);
                newColString.append(newColName);
            }
        }
    }

    private void updateTableAddColumn(DbUtils dbUtils, Class<?> clazz, String column) {
        try {
            Table info = Table.get(dbUtils, clazz);
            // Nothing happens when the table is absent or already has the column, so repeated runs
            // never add a column twice; new columns are typed TEXT.
            if (dbUtils.tableIsExist(clazz)) {
                if (!checkColumnExist(dbUtils, info.tableName, column)) {
                    SQLiteDatabase database = dbUtils.getDatabase();
                    StringBuilder sql = new StringBuilder();
                    sql.append("ALTER TABLE ").append(info.tableName).append(" ADD COLUMN ").append(column).append(" TEXT");
                    database.execSQL(sql.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the three-argument form, but the caller gives the SQL type, which is appended after
     * a space.
     */
    private void updateTableAddColumn(DbUtils dbUtils, Class<?> clazz, String column, String columnType) {
        try {
            Table info = Table.get(dbUtils, clazz);
            if (dbUtils.tableIsExist(clazz)) {
                if (!checkColumnExist(dbUtils, info.tableName, column)) {
                    SQLiteDatabase database = dbUtils.getDatabase();
                    StringBuilder sql = new StringBuilder();
                    sql.append("ALTER TABLE ").append(info.tableName).append(" ADD COLUMN ").append(column).append(" " + columnType);
                    database.execSQL(sql.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * check table column name
     *
     * @param table      表名
     * @param columnName 字段名
     * @return 字段是否存在
     */
    public static boolean checkColumnExist(DbUtils dbUtils, String table, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // 查询一行
            String sql = "SELECT * FROM " + table + " LIMIT 0";
            cursor = dbUtils.execQuery(sql);
            result = cursor != null && cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    private void updateTableName(String oldTable, String newTable) {
        try {
            int newVersion = 9;
            // Like updateColumnName, this opens download.db directly and sets version 9 before the
            // rename.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CtoApplication.getInstance().getDatabasePath("download.db"), null);
            db.setVersion(newVersion);
            db.execSQL("ALTER TABLE " + oldTable + " RENAME TO " + newTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
