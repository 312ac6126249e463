/*
 * Keeps the app's local SQLite data in one database file and exposes it through one adapter
 * object, normally obtained via getDbAdapter. Call history rows, timeline entries keyed to a call
 * link, image, text and data records, and a scenario table holding scenario, step and element rows
 * are written by inserts or by update-then-insert methods. A catalogue of categories, companies,
 * actions, regions and region-to-company links is filled by plain inserts and emptied as a whole
 * by ClearCatalogue. Each method asks the nested DatabaseHelper for the writable database. Methods
 * returning a Cursor move it to its first row when there is one and leave closing it to the
 * caller, while the String and int lookups close their own cursor.
 */
package com.talrono.catalog.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DbAdapter {
    /**
     * Column names of the history table, one row per call added by AddHistoryItem; the history
     * lookups, removals and GetCountCall filter on the label column, not on the company id.
     */
    public static final String KEY_HISTORY_COMPANY_ID = "history_company_id";
    public static final String KEY_HISTORY_LABEL = "history_label";
    public static final String KEY_HISTORY_CALL_LINK_ID = "history_call_link_id";
    public static final String KEY_HISTORY_LAST_TIME = "history_last_time";
    public static final String KEY_HISTORY_DURATION = "history_duration";
    public static final String KEY_HISTORY_OP_SERVER = "history_op_server";
    public static final String KEY_HISTORY_CL_SERVER = "history_cl_server";
    public static final String KEY_HISTORY_CS_SERVER = "history_cs_server";
    public static final String KEY_HISTORY_CALL_TYPE = "history_call_type";
    /**
     * KEY_HISTORY_ID and every constant ending in ID_ name the autoincrement _id primary key; the
     * matching names without the trailing underscore, such as KEY_DATA_ID, name a separate column
     * holding an id passed in by the caller.
     */
    public static final String KEY_HISTORY_ID = "_id";
    public static final String KEY_DATA_ID_ = "_id";
    public static final String KEY_DATA_TIME = "data_time";
    public static final String KEY_DATA_VALUE = "data_value";
    public static final String KEY_DATA_NAME = "data_name";
    public static final String KEY_DATA_ID = "data_id";
    public static final String KEY_IMAGE_ID_ = "_id";
    public static final String KEY_IMAGE_TIME = "image_time";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_IMAGE_ID = "image_id";
    public static final String KEY_TEXT_ID_ = "_id";
    public static final String KEY_TEXT_TIME = "text_time";
    /**
     * Name of the text table's line column, shared by onCreate and AddTextItem, so the schema and
     * the inserts stay matched only through this constant.
     */
    public static final String KEY_TEXT_LINE = "text_ilne";
    public static final String KEY_TEXT_ID = "text_id";
    public static final String KEY_COMPANY_ID_ = "_id";
    public static final String KEY_COMPANY_ID = "company_id";
    public static final String KEY_COMPANY_ICON = "company_logo";
    public static final String KEY_COMPANY_ENABLE = "company_state";
    public static final String KEY_COMPANY_DESCRIPTION = "company_description";
    public static final String KEY_COMPANY_TITLE = "company_title";
    public static final String KEY_COMPANY_CATEGORY_ID = "company_category_id";
    public static final String KEY_TIMELINE_ID_ = "_id";
    public static final String KEY_TIMELINE_TIME = "timeline_time";
    public static final String KEY_TIMELINE_HISTORY_ID = "timeline_history_id";
    public static final String KEY_TIMELINE_TYPE = "timeline_type";
    public static final String KEY_TIMELINE_ID = "timeline_id";
    /**
     * Columns of the single scenario table, which stores three kinds of row told apart by
     * scenario_type_item; each kind fills only its own subset of these columns and leaves the rest
     * NULL.
     */
    public static final String KEY_SCENARIO_TYPE_ITEM = "scenario_type_item";
    public static final String KEY_SCENARIO_ELEMENT_VALUE = "scenario_element_value";
    public static final String KEY_SCENARIO_ELEMENT_NAME = "scenario_element_name";
    public static final String KEY_SCENARIO_ELEMENT_ID = "scenario_element_id";
    public static final String KEY_SCENARIO_STEP_NAME = "scenario_step_name";
    public static final String KEY_SCENARIO_STEP_ID = "scenario_step_id";
    /**
     * Flag column written as 1 or 0: scenario rows and step-less elements start at 1, steps and
     * step-bound elements at 0, SetStepFill changes it, and GetScenarioItem returns only rows
     * where it is 1.
     */
    public static final String KEY_SCENARIO_FILL_ITEM = "scenario_fill_item";
    public static final String KEY_SCENARIO_TIME = "scenario_time";
    public static final String KEY_SCENARIO_NAME = "scenario_name";
    public static final String KEY_SCENARIO_ID = "scenario_id";
    public static final String KEY_SCENARIO_ID_ = "_id";
    public static final String KEY_CATEGORY_COLOR = "category_color";
    public static final String KEY_CATEGORY_ICON = "category_icon";
    public static final String KEY_CATEGORY_TITLE = "category_title";
    public static final String KEY_CATEGORY_ID = "_id";
    public static final String KEY_ACTION_ID = "_id";
    public static final String KEY_ACTION_COMPANY_ID = "action_company_id";
    public static final String KEY_ACTION_TITLE = "action_title";
    public static final String KEY_ACTION_TYPE = "action_type";
    public static final String KEY_ACTION_URI = "action_uri";
    public static final String KEY_ACTION_ICON = "action_icon";
    /**
     * region_switch is 1 for a region that is switched on; AddRegion starts every region at 1 and
     * GetSelectRegions returns only those rows.
     */
    public static final String KEY_REGION_SWITCH = "region_switch";
    public static final String KEY_REGION_NAME = "region_name";
    public static final String KEY_REGION_TAG = "region_tag";
    public static final String KEY_REGION_ID = "_id";
    /**
     * In the link table, region_company_id holds a companies.company_id value (not the company's
     * _id) and region_company_tag a region tag; both catalogue queries join on these.
     */
    public static final String KEY_REGION_COMPANY_TAG = "region_company_tag";
    public static final String KEY_REGION_COMPANY_ID_ = "_id";
    public static final String KEY_REGION_COMPANY_ID = "region_company_id";
    /**
     * Shared instance handed out by getDbAdapter; the public constructor can still create further
     * adapters, each with its own helper.
     */
    private static DbAdapter sInstance = null;
    /**
     * SCENARIO, STEP and ELEMENT are the values stored in scenario_type_item and are also spliced
     * into the scenario SQL as quoted literals, so they must not contain a single quote.
     */
    public static final String DATA = "DATA";
    public static final String IMAGE = "Image";
    public static final String TEXT = "Text";
    public static final String VIDEO_MESSAGE = "video_message";
    public static final String IN_CALL = "in_call";
    public static final String OUT_CALL = "out_call";
    public static final String SCENARIO = "Scenario";
    public static final String STEP = "Step";
    public static final String ELEMENT = "Element";
    private static final String TAG = "talroNoDB";
    private static final String DATABASE_NAME = "talrono.db";
    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on an existing file, which drops
     * every table and recreates it empty.
     */
    private static final int DATABASE_VERSION = 36;
    public static final String DATABASE_HISTORY_TABLE = "history";
    public static final String DATABASE_TIMELINE_TABLE = "timeline";
    public static final String DATABASE_IMAGE_TABLE = "image";
    public static final String DATABASE_TEXT_TABLE = "text";
    public static final String DATABASE_DATA_TABLE = "data";
    public static final String DATABASE_SCENARIO_TABLE = "scenario";
    public static final String DATABASE_CATEGORIES_TABLE = "categories";
    public static final String DATABASE_COMPANIES_TABLE = "companies";
    public static final String DATABASE_ACTIONS_TABLE = "actions";
    public static final String DATABASE_REGIONS_TABLE = "regions";
    public static final String DATABASE_REGIONS_COMPANY_TABLE = "regions_company";
    /**
     * Opens the database lazily; each method asks it for the writable database instead of holding
     * a database reference in a field.
     */
    private DatabaseHelper mDBHelper = null;

    /**
     * Only builds the helper; no database file is opened or created until a method first asks for
     * the writable database.
     */
    public DbAdapter(Context mContext) {
        mDBHelper = new DatabaseHelper(mContext);
    }

    /**
     * A single shared adapter is created on first use, and every later call returns that instance.
     * The recursive call just returns the instance it has just created. Its database stays open,
     * so the cursors handed out, and other threads, never meet a closed one.
     */
    public static DbAdapter getDbAdapter(Context mContext) {
        // The context passed on the first call is the one the helper keeps; contexts passed on
        // later calls are ignored.
        if (sInstance == null) {
            sInstance = new DbAdapter(mContext);
            return getDbAdapter(mContext);
        } else return sInstance;
    }

    /**
     * Deletes every history row; timeline, image, text, data and scenario rows are left as they
     * are.
     */
    public synchronized void ClearHistory() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete(DATABASE_HISTORY_TABLE, null, null);
    }

    /**
     * Deletes at most the one row whose _id equals id; an unknown id deletes nothing.
     */
    public synchronized void RemoveHistoryItem(long id) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete(DATABASE_HISTORY_TABLE, KEY_HISTORY_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Matches on the label column, so every call stored under that label is removed, whatever its
     * company id.
     */
    public synchronized void RemoveHistoryItems(String company_name) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete(DATABASE_HISTORY_TABLE, KEY_HISTORY_LABEL + "=?", new String[]{company_name});
    }

    /**
     * Empties the five catalogue tables and leaves history and scenario data; AUTOINCREMENT
     * counters are not reset by DELETE, so rows added afterwards get new, higher _id values.
     */
    public void ClearCatalogue(){
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete(DATABASE_CATEGORIES_TABLE, null, null);
        db.delete(DATABASE_COMPANIES_TABLE, null, null);
        db.delete(DATABASE_ACTIONS_TABLE, null, null);
        db.delete(DATABASE_REGIONS_TABLE, null, null);
        db.delete(DATABASE_REGIONS_COMPANY_TABLE, null, null);
    }

    /**
     * Inserts a new call with duration 0, to be filled in later by SetCallDuration using the
     * returned row id; insert returns -1 if it fails.
     */
    public synchronized long AddHistoryItem(long Company_Id, String Call_Link_Id, String Label, long Time, String cl_server, String cs_server, String op_server, String type_call) throws SQLException {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_HISTORY_COMPANY_ID, Company_Id);
        mContentValues.put(KEY_HISTORY_CALL_LINK_ID, Call_Link_Id);
        mContentValues.put(KEY_HISTORY_LABEL, Label);
        mContentValues.put(KEY_HISTORY_DURATION, 0);
        mContentValues.put(KEY_HISTORY_LAST_TIME, Time);
        mContentValues.put(KEY_HISTORY_CL_SERVER, cl_server);
        mContentValues.put(KEY_HISTORY_CS_SERVER, cs_server);
        mContentValues.put(KEY_HISTORY_OP_SERVER, op_server);
        mContentValues.put(KEY_HISTORY_CALL_TYPE, type_call);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.insert(DATABASE_HISTORY_TABLE, null, mContentValues);
    }

    /**
     * True when a row with that _id existed and was updated, false when none matched.
     */
    public synchronized boolean SetCallDuration(long id, long duration) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_HISTORY_DURATION, duration);
        return db.update(DATABASE_HISTORY_TABLE, mContentValues, KEY_HISTORY_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * All calls, newest first by _id. On an empty table moveToFirst finds no row and its result is
     * discarded, so callers must check the count before reading, and close the cursor.
     */
    public synchronized Cursor GetHistoryAllItems() throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_HISTORY_TABLE, null, null, null, null, null, KEY_HISTORY_ID + " DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Grouping by label gives one row per distinct label; the other columns come from one of that
     * label's rows as SQLite chooses, and the groups are ordered by that row's _id, descending.
     */
    public synchronized Cursor GetHistorySingleItems() throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_HISTORY_TABLE, null, null, null, KEY_HISTORY_LABEL, null, KEY_HISTORY_ID + " DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Same ordering as GetHistoryAllItems, restricted to rows whose label equals company.
     */
    public synchronized Cursor GetHistoryAllItemsByCompany(String company) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_HISTORY_TABLE, null, KEY_HISTORY_LABEL + "=?", new String[]{company}, null, null, KEY_HISTORY_ID + " DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Counts by loading every matching row and reading the cursor's row count, then closes the
     * cursor; no match gives 0.
     */
    public synchronized int GetCountCall(String company) throws SQLException {
        int count = 0;
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_HISTORY_TABLE, null, KEY_HISTORY_LABEL + "=?", new String[]{company}, null, null, null);
        if (mCursor != null) {
            count = mCursor.getCount();
            mCursor.close();
        }
        return count;
    }

    /**
     * Cursor holds the single row with that _id, or is empty if there is none.
     */
    public synchronized Cursor GetHistoryItem(long id) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_HISTORY_TABLE, null, KEY_HISTORY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Upsert keyed on timeline_id: every existing row with that id gets the new link id, type and
     * time and the method returns 0; only when none matched is a row inserted, returning its new
     * _id or -1. Example: a first call with "t1" returns the new _id, say 7; a second call with
     * "t1" updates that row and returns 0.
     */
    public synchronized long AddTimelineItem(String timeline_id, String call_link_id, String type) throws SQLException {
        // The time is taken here rather than from the caller, so an update also refreshes the
        // row's time.
        long _time = System.currentTimeMillis();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_TIMELINE_ID, timeline_id);
        mContentValues.put(KEY_TIMELINE_HISTORY_ID, call_link_id);
        mContentValues.put(KEY_TIMELINE_TYPE, type);
        mContentValues.put(KEY_TIMELINE_TIME, _time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long _id = 0;
        // update returns the number of changed rows; 0 means no row had this timeline_id yet.
        if (db.update(DATABASE_TIMELINE_TABLE, mContentValues, KEY_TIMELINE_ID + "=?", new String[]{timeline_id}) <= 0) {
            _id = db.insert(DATABASE_TIMELINE_TABLE, null, mContentValues);
        }
        return _id;
    }

    /**
     * Entries whose timeline_history_id equals history_id, that is the call link id given to
     * AddTimelineItem, newest first by _id.
     */
    public synchronized Cursor GetTimelineItems(String history_id) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_TIMELINE_TABLE, null, KEY_TIMELINE_HISTORY_ID + "=?", new String[]{history_id}, null, null, KEY_TIMELINE_ID_ + " DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Maps a row _id back to the caller's timeline_id string; returns null if no row has that _id,
     * and closes the cursor on both paths.
     */
    public synchronized String GetTimelineItemId(long timeline_id) throws SQLException {
        Cursor mCursor;
        String id = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_TIMELINE_TABLE, null, KEY_TIMELINE_ID_ + "=?", new String[]{String.valueOf(timeline_id)}, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            id = mCursor.getString(mCursor.getColumnIndex(KEY_TIMELINE_ID));
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return id;
    }

    /**
     * Plain insert with no existence check, so two calls with one image_id store two rows and
     * GetImageItem then returns both.
     */
    public synchronized long AddImageItem(String image_id, String image_url, long time) throws SQLException {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_IMAGE_ID, image_id);
        mContentValues.put(KEY_IMAGE_URL, image_url);
        mContentValues.put(KEY_IMAGE_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.insert(DATABASE_IMAGE_TABLE, null, mContentValues);
    }

    /**
     * Cursor over every row with that image_id; empty if none.
     */
    public synchronized Cursor GetImageItem(String image_id) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_IMAGE_TABLE, null, KEY_IMAGE_ID + "=?", new String[]{image_id}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Also a plain insert, so repeated text_id values produce repeated rows.
     */
    public synchronized long AddTextItem(String text_id, String text_line, long time) throws SQLException {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_TEXT_ID, text_id);
        mContentValues.put(KEY_TEXT_LINE, text_line);
        mContentValues.put(KEY_TEXT_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.insert(DATABASE_TEXT_TABLE, null, mContentValues);
    }

    public synchronized Cursor GetTextItem(String text_id) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_TEXT_TABLE, null, KEY_TEXT_ID + "=?", new String[]{text_id}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * The same update-then-insert as AddTimelineItem, but keyed on data_id and using the caller's
     * time: returns 0 after an update, otherwise the inserted row id or -1.
     */
    public synchronized long UpdateDataItem(String data_id, String name, String value, long time) throws SQLException {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_DATA_ID, data_id);
        mContentValues.put(KEY_DATA_NAME, name);
        mContentValues.put(KEY_DATA_VALUE, value);
        mContentValues.put(KEY_DATA_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long _id = 0;
        if (db.update(DATABASE_DATA_TABLE, mContentValues, KEY_DATA_ID + "=?", new String[]{data_id}) <= 0) {
            _id = db.insert(DATABASE_DATA_TABLE, null, mContentValues);
        }
        return _id;
    }

    public synchronized Cursor GetDataItem(String data_id) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.query(DATABASE_DATA_TABLE, null, KEY_DATA_ID + "=?", new String[]{data_id}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Upsert of the SCENARIO row for scenario_id; the type condition keeps step and element rows
     * of the same scenario from being overwritten. The row is written with fill 1, so
     * GetScenarioItem returns it once its name is non-null.
     */
    public synchronized long AddScenarioItem(String scenario_id, String scenario_name, long time) throws SQLException {
        long id = 0;
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_SCENARIO_ID, scenario_id);
        mContentValues.put(KEY_SCENARIO_NAME, scenario_name);
        mContentValues.put(KEY_SCENARIO_TYPE_ITEM, SCENARIO);
        mContentValues.put(KEY_SCENARIO_FILL_ITEM, 1);
        mContentValues.put(KEY_SCENARIO_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // SCENARIO is concatenated as a quoted SQL literal, while scenario_id goes through a bind
        // argument.
        if (db.update(DATABASE_SCENARIO_TABLE, mContentValues, KEY_SCENARIO_ID + "=? AND " + KEY_SCENARIO_TYPE_ITEM + "='" + SCENARIO + "'", new String[]{scenario_id}) <= 0) {
            id = db.insert(DATABASE_SCENARIO_TABLE, null, mContentValues);
        }
        return id;
    }

    /**
     * Step rows are keyed by scenario_id plus step_id and written with fill 0, so GetScenarioItem
     * skips them until SetStepFill sets fill to 1; re-adding an existing step resets its fill to
     * 0.
     */
    public synchronized long AddStepItem(String scenario_id, String step_id, String step_name, long time) throws SQLException {
        long id = 0;
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_SCENARIO_ID, scenario_id);
        mContentValues.put(KEY_SCENARIO_STEP_ID, step_id);
        mContentValues.put(KEY_SCENARIO_STEP_NAME, step_name);
        mContentValues.put(KEY_SCENARIO_TYPE_ITEM, STEP);
        mContentValues.put(KEY_SCENARIO_FILL_ITEM, 0);
        mContentValues.put(KEY_SCENARIO_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (db.update(DATABASE_SCENARIO_TABLE, mContentValues, KEY_SCENARIO_ID + "=? AND " + KEY_SCENARIO_STEP_ID + "=? AND " + KEY_SCENARIO_TYPE_ITEM + "='" + STEP + "'", new String[]{scenario_id, step_id}) <= 0) {
            id = db.insert(DATABASE_SCENARIO_TABLE, null, mContentValues);
        }
        return id;
    }

    /**
     * The where clause has no type condition, so it updates the step row and every element row
     * stored with the same scenario_id and step_id, those added by the six-argument
     * AddElementItem. Nothing happens if no row matches, and no result is reported.
     */
    public synchronized void SetStepFill(String scenario_id, String step_id, long time, int fill) throws SQLException {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_SCENARIO_FILL_ITEM, fill);
        mContentValues.put(KEY_SCENARIO_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.update(DATABASE_SCENARIO_TABLE, mContentValues, KEY_SCENARIO_ID + "=? AND " + KEY_SCENARIO_STEP_ID + "=?", new String[]{scenario_id, step_id});
    }

    /**
     * Element tied to a step, written with fill 0 so GetScenarioItem skips it until SetStepFill
     * marks its step. The update matches on element_id and type only, not on scenario_id, so an
     * existing element with that id is moved to the given scenario and step.
     */
    public synchronized long AddElementItem(String scenario_id, String step_id, String element_id, String element_name, String element_value, long time) throws SQLException {
        long id = 0;
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_SCENARIO_ID, scenario_id);
        mContentValues.put(KEY_SCENARIO_STEP_ID, step_id);
        mContentValues.put(KEY_SCENARIO_ELEMENT_ID, element_id);
        mContentValues.put(KEY_SCENARIO_ELEMENT_NAME, element_name);
        mContentValues.put(KEY_SCENARIO_ELEMENT_VALUE, element_value);
        mContentValues.put(KEY_SCENARIO_TYPE_ITEM, ELEMENT);
        mContentValues.put(KEY_SCENARIO_FILL_ITEM, 0);
        mContentValues.put(KEY_SCENARIO_TIME, time);

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (db.update(DATABASE_SCENARIO_TABLE, mContentValues, KEY_SCENARIO_ELEMENT_ID + "=? AND " + KEY_SCENARIO_TYPE_ITEM + "='" + ELEMENT + "'", new String[]{element_id}) <= 0) {
            id = db.insert(DATABASE_SCENARIO_TABLE, null, mContentValues);
        }
        return id;
    }

    /**
     * Element without a step, written with fill 1 so it is visible at once. The update matches on
     * element_id alone; step_id is not among the values, so an existing element keeps its old
     * step_id while its fill becomes 1. Other row kinds have a NULL element_id and never match.
     */
    public synchronized long AddElementItem(String scenario_id, String element_id, String element_name, String element_value, long time) throws SQLException {
        long id = 0;
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_SCENARIO_ID, scenario_id);
        mContentValues.put(KEY_SCENARIO_ELEMENT_ID, element_id);
        mContentValues.put(KEY_SCENARIO_ELEMENT_NAME, element_name);
        mContentValues.put(KEY_SCENARIO_ELEMENT_VALUE, element_value);
        mContentValues.put(KEY_SCENARIO_TYPE_ITEM, ELEMENT);
        mContentValues.put(KEY_SCENARIO_FILL_ITEM, 1);
        mContentValues.put(KEY_SCENARIO_TIME, time);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (db.update(DATABASE_SCENARIO_TABLE, mContentValues, KEY_SCENARIO_ELEMENT_ID + "=?", new String[]{element_id}) <= 0) {
            id = db.insert(DATABASE_SCENARIO_TABLE, null, mContentValues);
        }
        return id;
    }

    /**
     * Returns, in no set order, the visible rows of one scenario: the SCENARIO row if named, STEP
     * rows with a name, and ELEMENT rows with a name and a non-empty value, each only when fill is
     * 1. The test value != '' yields NULL for a NULL value, so elements without a value are left
     * out too.
     */
    public synchronized Cursor GetScenarioItem(String scenario_id) throws SQLException {
        Cursor mCursor;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        mCursor = db.rawQuery("SELECT " + KEY_SCENARIO_ID_ + "," + KEY_SCENARIO_TIME + "," +
                KEY_SCENARIO_NAME + "," + KEY_SCENARIO_STEP_NAME + "," + KEY_SCENARIO_ELEMENT_NAME +
                "," + KEY_SCENARIO_ELEMENT_VALUE + "," + KEY_SCENARIO_TYPE_ITEM +
                " FROM " + DATABASE_SCENARIO_TABLE + " WHERE " + KEY_SCENARIO_ID + "=?" +
                " AND ((" + KEY_SCENARIO_TYPE_ITEM + "='" + SCENARIO + "' AND " + KEY_SCENARIO_NAME + " NOT NULL AND " + KEY_SCENARIO_FILL_ITEM + "=" + 1 + ")" +
                " OR " + "(" + KEY_SCENARIO_TYPE_ITEM + "='" + STEP + "' AND " + KEY_SCENARIO_STEP_NAME + " NOT NULL AND " + KEY_SCENARIO_FILL_ITEM + "=" + 1 + ")" +
                " OR " + "(" + KEY_SCENARIO_TYPE_ITEM + "='" + ELEMENT + "' AND " + KEY_SCENARIO_ELEMENT_NAME + " NOT NULL AND " + KEY_SCENARIO_ELEMENT_VALUE + "!=''" + " AND " + KEY_SCENARIO_FILL_ITEM + "=" + 1 + "))",
                new String[]{scenario_id});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Inserts a region switched on; the tag is not checked for duplicates, so adding it twice
     * gives two rows, and SetRegionSwitch then changes both.
     */
    public long AddRegion(String region_tag, String region_name) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_REGION_TAG, region_tag);
        mContentValues.put(KEY_REGION_NAME, region_name);
        mContentValues.put(KEY_REGION_SWITCH, 1);
        return db.insert(DATABASE_REGIONS_TABLE, null, mContentValues);
    }

    /**
     * Links a company, by its company_id value, to a region tag; one company may have several
     * links, which is why the catalogue queries group their results.
     */
    public long AddRegionCompany(long company_id, String region_tag) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_REGION_COMPANY_ID, company_id);
        mContentValues.put(KEY_REGION_COMPANY_TAG, region_tag);
        return db.insert(DATABASE_REGIONS_COMPANY_TABLE, null, mContentValues);
    }

    /**
     * Changes every region row with that tag; the state is stored as given, and GetSelectRegions
     * returns only rows whose value is 1.
     */
    public synchronized void SetRegionSwitch(String region_tag, int state) throws SQLException {
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_REGION_SWITCH, state);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.update(DATABASE_REGIONS_TABLE, mContentValues, KEY_REGION_TAG + "=?", new String[]{region_tag});
    }

    /**
     * The category _id comes from autoincrement and is the value companies refer to in
     * company_category_id; a null title violates NOT NULL, and insert then returns -1.
     */
    public long AddCategory(String category_title, String category_icon, String category_color) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_CATEGORY_TITLE, category_title);
        mContentValues.put(KEY_CATEGORY_ICON, category_icon);
        mContentValues.put(KEY_CATEGORY_COLOR, category_color);
        return db.insert(DATABASE_CATEGORIES_TABLE, null, mContentValues);
    }

    /**
     * company_id is the caller's id, separate from the row _id; actions, region links and the
     * lookups by company all use company_id. A null title makes the insert return -1.
     */
    public long AddCompany(long company_id, long company_category, String company_title, String company_description, String company_logo, boolean company_state) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_COMPANY_ID, company_id);
        mContentValues.put(KEY_COMPANY_CATEGORY_ID, company_category);
        mContentValues.put(KEY_COMPANY_TITLE, company_title);
        mContentValues.put(KEY_COMPANY_DESCRIPTION, company_description);
        mContentValues.put(KEY_COMPANY_ICON, company_logo);
        // The boolean is stored in the INTEGER column as 1 or 0.
        mContentValues.put(KEY_COMPANY_ENABLE, company_state);
        return db.insert(DATABASE_COMPANIES_TABLE, null, mContentValues);
    }

    /**
     * Links an action to a company by company_id; action_icon is not written here, so rows made by
     * this method leave it NULL. Title, type and uri must be non-null.
     */
    public long AddAction(long company_id, String action_title, String action_type, String action_uri) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put(KEY_ACTION_COMPANY_ID, company_id);
        mContentValues.put(KEY_ACTION_TITLE, action_title);
        mContentValues.put(KEY_ACTION_TYPE, action_type);
        mContentValues.put(KEY_ACTION_URI, action_uri);
        return db.insert(DATABASE_ACTIONS_TABLE, null, mContentValues);
    }

    /**
     * All regions, switched on or off, with no ordering.
     */
    public Cursor GetRegions() throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        c = db.query(DATABASE_REGIONS_TABLE, null, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Only regions whose switch is 1.
     */
    public Cursor GetSelectRegions() throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        c = db.query(DATABASE_REGIONS_TABLE, null, KEY_REGION_SWITCH + "=" + 1, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * One row per category with all its columns, filtered by region: each category is joined to
     * its companies and each company to its region tags; a category survives if any joined row has
     * a tag in regions or a NULL tag, and GROUP BY collapses the repeats. A NULL tag comes from a
     * company with no link or a category with no company. Null or empty regions return every
     * category.
     */
    public Cursor GetCategories(ArrayList<String> regions) throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        StringBuilder selectQuery = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();

        selectQuery.append("SELECT CAT.* FROM " + DATABASE_CATEGORIES_TABLE + " AS CAT LEFT OUTER JOIN" +
                " (SELECT COM.*," + DATABASE_REGIONS_COMPANY_TABLE + "." + KEY_REGION_COMPANY_TAG +
                " FROM " + DATABASE_COMPANIES_TABLE + " AS COM LEFT OUTER JOIN " +
                DATABASE_REGIONS_COMPANY_TABLE + " ON COM." + KEY_COMPANY_ID + "=" +
                DATABASE_REGIONS_COMPANY_TABLE + "." + KEY_REGION_COMPANY_ID + ")"+ " AS C ON CAT." +
                KEY_CATEGORY_ID + "=C." + KEY_COMPANY_CATEGORY_ID );

        // Example: regions ["a","b"] appends WHERE (C.region_company_tag=? OR
        // C.region_company_tag=? OR C.region_company_tag IS NULL) with args a, b; the final IS
        // NULL term also closes the last OR.
        if (regions != null && !regions.isEmpty()) {
            selectQuery.append(" WHERE (");
            for (String region : regions) {
                selectQuery.append("C." + KEY_REGION_COMPANY_TAG + "=? OR ");
                args.add(region);
            }
            selectQuery.append("C." + KEY_REGION_COMPANY_TAG + " IS NULL)");
        }

        // Needed because the joins repeat a category once per company and per region link of that
        // company.
        selectQuery.append(" GROUP BY CAT." + KEY_CATEGORY_ID);

        c = db.rawQuery(selectQuery.toString(), args.toArray(new String[0]));

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Title of the category with that _id, or null if none; the cursor is closed before returning.
     */
    public String GetCategoryNameById(long id) throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        c = db.query(DATABASE_CATEGORIES_TABLE, null, KEY_CATEGORY_ID + "=" + id, null, null, null, null);
        String name = null;
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(KEY_CATEGORY_TITLE));
            }
        }
        if (c != null) {
            c.close();
        }
        return name;
    }

    /**
     * Same lookup as GetCategoryNameById, reading the color column instead of the title.
     */
    public String GetCategoryColorById(long id) throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        c = db.query(DATABASE_CATEGORIES_TABLE, null, KEY_CATEGORY_ID + "=" + id, null, null, null, null);
        String name = null;
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(KEY_CATEGORY_COLOR));
            }
        }
        if (c != null) {
            c.close();
        }
        return name;
    }

    /**
     * Companies of one category, filtered by region as in GetCategories, together with one fixed
     * extra row combined in by UNION ALL.
     */
    public Cursor GetCompanies(ArrayList<String> regions, long category_id) throws SQLException {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor c;

        StringBuilder selectQuery = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        // The fixed row has 1000000 as _id and company_id, the text '1000000' as category, title,
        // state and description, and the text 'null' as logo. UNION ALL pairs columns by position
        // and takes their names from this first SELECT, so its column order must stay that of the
        // companies table in onCreate.
        selectQuery.append("SELECT " + 1000000 + " as " + KEY_COMPANY_ID_ + "," + 1000000 + " as " + KEY_COMPANY_ID + "," +
                "'" + 1000000 + "'" + " as " + KEY_COMPANY_CATEGORY_ID + "," +
                "'" + 1000000 + "'" + " as " + KEY_COMPANY_TITLE + "," +
                "'" + 1000000 + "'" + " as " + KEY_COMPANY_ENABLE + "," +
                "'" + 1000000 + "'" + " as " + KEY_COMPANY_DESCRIPTION + "," +
                "'" + "null" + "'" + " as " + KEY_COMPANY_ICON + " ");

        // company_category_id is compared with the quoted category_id; SQLite applies the column's
        // integer affinity to the text, so '5' matches 5. The join uses company_id, as
        // GetCategories does.
        selectQuery.append(" UNION ALL " +
                "SELECT COM.* FROM " + DATABASE_COMPANIES_TABLE + " AS COM LEFT OUTER JOIN " +
                DATABASE_REGIONS_COMPANY_TABLE + " ON COM." + KEY_COMPANY_ID + "=" +
                DATABASE_REGIONS_COMPANY_TABLE + "." + KEY_REGION_COMPANY_ID +
                " WHERE " + KEY_COMPANY_CATEGORY_ID + " ='" + category_id + "'");

        // Same region filter as GetCategories, unqualified because only the link table has
        // region_company_tag; null or empty regions add no filter.
        if (regions != null && !regions.isEmpty()) {
            selectQuery.append("AND (");
            for (String region : regions) {
                selectQuery.append(KEY_REGION_COMPANY_TAG + "=? OR ");
                args.add(region);
            }
            selectQuery.append(KEY_REGION_COMPANY_TAG + " IS NULL)");
        }
        // GROUP BY belongs to the second SELECT only, so it collapses a company repeated by
        // several region links and leaves the fixed row untouched.
        selectQuery.append(" GROUP BY COM." + KEY_COMPANY_ID);

        c = db.rawQuery(selectQuery.toString(), args.toArray(new String[0]));
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Actions of the company whose company_id matches, in _id order, which is insertion order;
     * columns are _id, title, type, uri and icon.
     */
    public Cursor GetActions(long company_id) throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        c = db.query(DATABASE_ACTIONS_TABLE, new String[]{KEY_ACTION_ID, KEY_ACTION_TITLE, KEY_ACTION_TYPE,
                KEY_ACTION_URI, KEY_ACTION_ICON}, KEY_ACTION_COMPANY_ID + "=" + company_id, null, null, null, KEY_ACTION_ID);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Matches the company_id column, not _id; the cursor has title, description and logo, and is
     * empty if no company matches.
     */
    public Cursor GetCompanyDetails(long company_id) throws SQLException {
        Cursor c;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        c = db.query(DATABASE_COMPANIES_TABLE, new String[]{KEY_COMPANY_TITLE, KEY_COMPANY_DESCRIPTION,
                KEY_COMPANY_ICON}, KEY_COMPANY_ID + "=" + company_id, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Finds the company of the first action whose uri equals call_link_id and returns its title,
     * description and logo. Returns null when no action matches; the action cursor is closed here,
     * while the returned cursor is the caller's to close.
     */
    public Cursor GetCompanyDetails(String call_link_id) throws SQLException {
        Cursor action, details = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        action = db.query(DATABASE_ACTIONS_TABLE, new String[]{KEY_ACTION_COMPANY_ID}, KEY_ACTION_URI + "=?",
                new String[]{call_link_id}, null, null, null);

        if (action != null) {
            if (action.moveToFirst()) {
                // action.getLong(0) is the action's company id. It is compared against company_id,
                // not the companies row _id.
                details =  db.query(DATABASE_COMPANIES_TABLE, new String[]{KEY_COMPANY_TITLE, KEY_COMPANY_DESCRIPTION,
                        KEY_COMPANY_ICON}, KEY_COMPANY_ID + "=" + action.getLong(0), null, null, null, null);
                if (details != null) {
                    details.moveToFirst();
                }
            }
            action.close();
        }

        return details;
    }


    /**
     * Opens talrono.db at DATABASE_VERSION and builds the schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs when the file does not exist yet, or from onUpgrade after every table is dropped.
         * SQLite gives the declared types STRING and LONG numeric affinity, so text that reads as
         * a number can be stored as a number.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + DATABASE_HISTORY_TABLE + " (" + KEY_HISTORY_ID +
                    " INTEGER primary key autoincrement, " + KEY_HISTORY_COMPANY_ID +
                    " LONG, " + KEY_HISTORY_CALL_LINK_ID + " STRING, " + KEY_HISTORY_LABEL +
                    " STRING, " + KEY_HISTORY_LAST_TIME + " LONG, " + KEY_HISTORY_DURATION
                    + " LONG, " + KEY_HISTORY_OP_SERVER + " STRING, " + KEY_HISTORY_CL_SERVER +
                    " STRING, " + KEY_HISTORY_CS_SERVER + " STRING, " + KEY_HISTORY_CALL_TYPE + " STRING);");


            // timeline_history_id holds the call link string passed to AddTimelineItem, not a
            // history _id.
            db.execSQL("create table " + DATABASE_TIMELINE_TABLE + " (" + KEY_TIMELINE_ID_ +
                    " INTEGER primary key autoincrement, " + KEY_TIMELINE_ID +
                    " STRING, " + KEY_TIMELINE_HISTORY_ID + " STRING, " + KEY_TIMELINE_TYPE +
                    " STRING, " + KEY_TIMELINE_TIME + " LONG);");


            db.execSQL("create table " + DATABASE_IMAGE_TABLE + " (" + KEY_IMAGE_ID_ +
                    " INTEGER primary key autoincrement, " + KEY_IMAGE_ID + " STRING, " +
                    KEY_IMAGE_URL + " STRING, " + KEY_IMAGE_TIME + " LONG);");


            db.execSQL("create table " + DATABASE_TEXT_TABLE + " (" + KEY_TEXT_ID_ +
                    " INTEGER primary key autoincrement, " + KEY_TEXT_ID + " STRING, " +
                    KEY_TEXT_LINE + " STRING, " + KEY_TEXT_TIME + " LONG);");


            db.execSQL("create table " + DATABASE_DATA_TABLE + " (" + KEY_DATA_ID_ +
                    " INTEGER primary key autoincrement, " + KEY_DATA_ID + " STRING, " +
                    KEY_DATA_NAME + " STRING, " + KEY_DATA_VALUE + " STRING, " + KEY_DATA_TIME +
                    " LONG);");


            // No unique constraints: one row per scenario, step or element key is kept only by the
            // update-then-insert methods.
            db.execSQL("create table " + DATABASE_SCENARIO_TABLE + " (" + KEY_SCENARIO_ID_ +
                    " INTEGER primary key autoincrement, " + KEY_SCENARIO_ID + " STRING, " +
                    KEY_SCENARIO_NAME + " STRING, " + KEY_SCENARIO_TIME + " LONG, " +
                    KEY_SCENARIO_STEP_ID + " STRING, " + KEY_SCENARIO_STEP_NAME + " STRING, " +
                    KEY_SCENARIO_ELEMENT_ID + " STRING, " + KEY_SCENARIO_ELEMENT_NAME + " STRING, " +
                    KEY_SCENARIO_ELEMENT_VALUE + " STRING, " + KEY_SCENARIO_TYPE_ITEM + " STRING, " +
                    KEY_SCENARIO_FILL_ITEM + " INTEGER);");


            // Title is NOT NULL here, as are the company title, the action title, type and uri,
            // and all region and link columns; inserts lacking them return -1.
            db.execSQL("create table " + DATABASE_CATEGORIES_TABLE + " (" + KEY_CATEGORY_ID +
                    " INTEGER primary key autoincrement, " + KEY_CATEGORY_TITLE + " STRING not null, " +
                    KEY_CATEGORY_ICON + " STRING, " + KEY_CATEGORY_COLOR + " STRING);");

            db.execSQL("create table " + DATABASE_COMPANIES_TABLE + " (" + KEY_COMPANY_ID_ +
                    " INTEGER primary key autoincrement, " + KEY_COMPANY_ID + "  LONG, " +
                    KEY_COMPANY_CATEGORY_ID + " INTEGER, " + KEY_COMPANY_TITLE + " STRING not null, " +
                    KEY_COMPANY_ENABLE + " INTEGER, " + KEY_COMPANY_DESCRIPTION + " STRING, " +
                    KEY_COMPANY_ICON + " STRING);");


            db.execSQL("create table " + DATABASE_ACTIONS_TABLE + " (" + KEY_ACTION_ID +
                    " INTEGER primary key autoincrement, " + KEY_ACTION_COMPANY_ID + " INTEGER, " +
                    KEY_ACTION_TITLE + " STRING not null, " + KEY_ACTION_TYPE + " STRING not null, " +
                    KEY_ACTION_URI + " STRING not null, " + KEY_ACTION_ICON + " STRING);");


            db.execSQL("create table " + DATABASE_REGIONS_TABLE + " (" + KEY_REGION_ID +
                    " INTEGER primary key autoincrement, " + KEY_REGION_TAG + " STRING not null, " +
                    KEY_REGION_NAME + " STRING not null, " + KEY_REGION_SWITCH + " INTEGER not null);");

            // region_company_id refers to companies.company_id by value only; no foreign key ties
            // the tables.
            db.execSQL("create table " + DATABASE_REGIONS_COMPANY_TABLE + " (" +
                    KEY_COMPANY_ID_ + " INTEGER primary key autoincrement, " +
                    KEY_REGION_COMPANY_ID + " LONG not null, " +
                    KEY_REGION_COMPANY_TAG + " STRING not null);");
        }

        /**
         * Called when DATABASE_VERSION is higher than the file's stored version: whatever the old
         * version, every table, history and scenario data included, is dropped and recreated
         * empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_HISTORY_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TIMELINE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DATA_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_IMAGE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TEXT_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SCENARIO_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CATEGORIES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_COMPANIES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ACTIONS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_REGIONS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_REGIONS_COMPANY_TABLE);
            // Rebuilds the schema inside the transaction that SQLiteOpenHelper opens for the
            // upgrade.
            onCreate(db);
        }
    }
}
