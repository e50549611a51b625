/*
 * Persists the SDK's screen definitions, geofencing campaigns, users and credentials in an
 * encrypted SQLite database through ActiveAndroid model classes, and rebuilds the in-memory object
 * graphs from those rows. Saving flattens each object's in-memory lists, maps and JSON values into
 * database columns and then writes parent rows before child rows. Loading reads the rows back
 * through the models' db* relation methods and unpacks the columns again, recursing through child
 * screens and container fields. Screens carrying the sensitive-data option may instead be held in
 * ApiInstance.dataManager's in-memory maps, which are checked before the database. initDb must run
 * first; it derives the database key, loads the SQLCipher libraries and starts ActiveAndroid.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;
import com.gardafen.members.sdk.views.Padding;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// extension implementation for using SQL database
public final class DbData extends Data {
    // when set, db initialization is skipped and db related tasks return immediately
    public static final boolean NO_DB = false;

    /**
     * Reads the first stored User row and caches it in ApiInstance.currentUser, overwriting the
     * cached value even when the table is empty and the result is null.
     */
    @Override
    public User currentUser() {
        if (NO_DB)
            return null;

        ApiInstance.currentUser = new Select().from(User.class).executeSingle();

        return ApiInstance.currentUser;
    }

    @Override
    public Screen getScreenByName(String name) {
        if (NO_DB)
            return null;

        if (name == null || name.isEmpty())
            return null;

        // Sensitive screens kept in memory win over any database copy with the same name.
        if (ApiInstance.dataManager.secureScreenByNames.containsKey(name))
            return ApiInstance.dataManager.secureScreenByNames.get(name);

        // Rows are sorted oldest first, so the last element taken below is the most recently
        // stamped screen with this name.
        List<Screen> screens = new Select().from(Screen.class).where("name = ?", name).orderBy("timestamp ASC").execute();

        if (screens == null || screens.size() == 0)
            return null;

        Screen screen = screens.get(screens.size() - 1);

        // The raw row only holds serialized columns; this fills params, fields, dialogs, layouts
        // and the rest before the screen is used.
        prepareDbScreen(screen);

        String action = "";

        if (screen.action != null)
            action = " action: " + screen.action.type + " : " + screen.action.value;

        Logger.TDLogV(this, " getScreenByName: " + screen.name + " | " + screen.identifier + " | " + screen.osController + " | " + action + " | " + screen.hashCode);

        return screen;
    }

    @Override
    public void saveScreens(List<Screen> screens) {
        if (NO_DB)
            return;

        // All screens share one transaction; if any save throws, the transaction ends without
        // being marked successful and every write in the batch is rolled back.
        ActiveAndroid.beginTransaction();

        try {
            for (Screen screen : screens) {
                saveScreenToDbInternal(screen);
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    @Override
    public List<GeoCampaign> getGeoCampaigns() {
        List<GeoCampaign> campaigns = new ArrayList<GeoCampaign>();

        if (NO_DB)
            return campaigns;

        ActiveAndroid.beginTransaction();

        try {
            // Each campaign's geofences and notifications are loaded from their own tables, and
            // any stored action bytes are parsed back into JSON.
            for (GeoCampaign campaign : new Select().from(GeoCampaign.class).execute()) {
                campaign.geofences = campaign.dbGeofences();
                campaign.notifications = campaign.dbNotifications();

                for (Notification notification : campaign.notifications) {
                    if (notification.action != null && notification.action.dbData != null)
                        deSerializeActionData(notification.action);
                }

                campaigns.add(campaign);
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }


        return campaigns;
    }

    @Override
    public Notification getNotificationByName(String notification) {
        if (NO_DB)
            return null;

        if (notification == null || notification.isEmpty())
            return null;

        // executeSingle returns only the first match, so duplicate notification names yield a
        // single result.
        Notification note = new Select().from(Notification.class).where("name = ?", notification).executeSingle();

        if (note == null)
            return null;

        // The notification's data column is a serialized map produced by serializeData, unpacked
        // here by deSerializeData.
        note.setData(deSerializeData(note.dbData));

        if (note.action != null && note.action.dbData != null)
            deSerializeActionData(note.action);

        return note;
    }

    @Override
    public List<MonitoredGeofence> getMonitoredGeofences() {
        List<MonitoredGeofence> geofences = new ArrayList<>();

        if (NO_DB)
            return geofences;

        geofences = new Select().from(MonitoredGeofence.class).execute();

        return geofences;
    }

    @Override
    public TDGeofence getGeofenceById(String id) {
        if (NO_DB)
            return null;

        if (id == null || id.isEmpty())
            return null;

        TDGeofence geofence = new Select().from(TDGeofence.class).where("geofence_id = ?", id).executeSingle();

        if (geofence == null)
            return null;

        return geofence;
    }

    @Override
    public GeoCampaign getGeoCampaignByName(String campaignName) {
        if (NO_DB)
            return null;

        if (campaignName == null || campaignName.isEmpty())
            return null;

        GeoCampaign campaign = new Select().from(GeoCampaign.class).where("name = ?", campaignName).executeSingle();

        if (campaign == null)
            return null;

        // Only the related lists are loaded here; unlike getGeoCampaigns, notification action
        // bytes are not parsed back into JSON.
        campaign.notifications = campaign.dbNotifications();
        campaign.geofences = campaign.dbGeofences();

        return campaign;
    }

    @Override
    public void updateGeoCampaign(GeoCampaign campaign, List<Notification> notifications) {
        if (NO_DB)
            return;

        // Removes the campaign's previously loaded notifications and their actions; entries with a
        // null id were never saved and are skipped.
        for (Notification notification : campaign.notifications) {

            if (notification.getId() == null)
                continue;

            if (notification.action != null)
                notification.action.delete();

            notification.delete();
        }

        campaign.notifications = notifications;

        // The new updated value is written directly into the SET clause for the row matching the
        // campaign name.
        new Update(GeoCampaign.class).set("updated = " + campaign.updatedDate).where("name = ?", campaign.name).execute();

        // Each new notification is linked to the campaign, and its action is saved first so it has
        // a row id when the notification row is written. These writes are not wrapped in a
        // transaction.
        for (Notification notification : campaign.notifications) {
            notification.campaign= campaign;

            if (notification.action != null) {
                if (notification.action.data != null)
                    notification.action.dbData = notification.action.data.toString().getBytes(Charset.forName("UTF-8"));

                notification.action.save();
            }

            notification.save();
        }
    }

    @Override
    public void deleteGeoCampaign(GeoCampaign campaign) {
        if (NO_DB)
            return;

        if (campaign == null)
            return;

        ActiveAndroid.beginTransaction();

        try {

            // Children are read from the database rather than the in-memory lists, so rows saved
            // by an earlier call are deleted too.
            for (Notification notification : campaign.dbNotifications()) {

                if (notification.getId() == null)
                    continue;

                if (notification.action != null)
                    notification.action.delete();

                notification.delete();
            }

            for (TDGeofence geofence : campaign.dbGeofences()) {

                if (geofence.getId() == null)
                    continue;

                geofence.delete();
            }

            // The campaign row is removed after its notifications, actions and geofences, all
            // inside one transaction.
            campaign.delete();

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    @Override
    public void saveGeoCampaign(GeoCampaign campaign) {
        if (NO_DB)
            return;

        // The campaign is saved first so it has a row id before its notifications and geofences
        // are written. No transaction wraps these saves, so rows written before an exception stay
        // in the database.
        try {
            campaign.save();

            for (Notification notification : campaign.notifications) {

                if (notification.action != null) {
                    if (notification.action.data != null)
                        notification.action.dbData = notification.action.data.toString().getBytes(Charset.forName("UTF-8"));

                    notification.action.save();
                }

                notification.save();
            }

            for (TDGeofence geofence : campaign.geofences) {
                geofence.save();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds a screen's in-memory graph from its serialized columns and related rows, recursing
     * into each child screen before filling this screen's own lists.
     */
    private void prepareDbScreen(Screen screen) {
        screen.params = deSerializeStrings(screen.dbParams);

        screen.childScreens = screen.dbChildScreens();

        for (Screen sc : screen.childScreens) {
            prepareDbScreen(sc);
        }

        screen.fields = screen.dbFields();
        prepareDbFields(screen.fields);

        // Fields owned by a conditional are dropped from the main list and are reached through
        // screen.conditionals instead. The index steps back after each removal so the next field
        // is not skipped: with [A, B(conditional), C], i=1 removes B, i returns to 0, and the next
        // pass reads C at index 1.
        for (int i = 0; i < screen.fields.size(); i++) {

            Field field = screen.fields.get(i);

            if (field.conditional != null) {
                screen.fields.remove(field);
                i--;
            }
        }

        screen.footerFields = screen.dbFooterFields();
        prepareDbFields(screen.footerFields);

        screen.hiddenFields = screen.dbHiddenFields();
        prepareDbFields(screen.hiddenFields);

        screen.conditionals = screen.dbConditionals();

        for (Conditional conditional : screen.conditionals) {
            conditional.fields = conditional.dbFields();
            prepareDbFields(conditional.fields);
        }

        screen.dialogs = screen.dbDialogs();

        for (TDDialog dialog : screen.dialogs) {
            dialog.setFields(dialog.dbFields());
            prepareDbFields(dialog.getFields());

            deSerializeDialogData(dialog);
            // A dialog's layout is stored in its own table keyed by the dialog's row id and must
            // be converted back with prepareDbLayout.
            dialog.setLayout(new Select().from(Layout.class).where("dialog = ?", dialog.getId()).executeSingle());
            prepareDbLayout(dialog.getLayout());
        }

        if (screen.action != null && screen.action.dbData != null)
            deSerializeActionData(screen.action);

        screen.data = deSerializeData(screen.dbData);

        screen.screenLayouts = screen.dbScreenLayouts();

        for (ScreenLayout layout : screen.screenLayouts ) {

            layout.sections = layout.dbSections();

            for (int i = 0; i < layout.sections.size(); i++) {

                Section section = layout.sections.get(i);

                // Each section stores its field names as one pipe-joined string.
                section.fields = deSerializeStrings(section.dbFields);
            }
         }
    }

    /**
     * Unpacks each field's columns and related rows in place, recursing into the fields nested
     * inside each field layout, so a nested tree of any depth is filled.
     */
    @Override
    public void prepareDbFields(List<Field> fields) {

        for (Field field : fields) {

            field.params = deSerializeStrings(field.dbParams);

            field.links = field.dblinks();

            field.options = field.dbOptions();

            field.rules = field.dbRules();

            for (FieldOption option : field.options) {
                option.links = option.dbLinks();
            }

            for (Rule rule : field.rules) {
                rule.setQuestions(deSerializeStrings(rule.dbQuestions));
            }

            // Padding is rebuilt only when a serialized value was stored; otherwise the field
            // keeps its current padding.
            if (!field.dbPadding.isEmpty())
                field.padding = new Padding(field.dbPadding);

            if (field.action != null) {
                if (field.action.dbData != null)
                    deSerializeActionData(field.action);

                // Navigation lists are stored as pipe-joined strings by saveFieldToDb.
                field.action.preNavigation = deSerializeStrings(field.action.dbPreNavigation);
                field.action.postNavigation = deSerializeStrings(field.action.dbPostNavigation);
            }

            field.params = deSerializeStrings(field.dbParams);

            field.data = deSerializeData(field.dbData);

            // The field's layout lives in the Layout table keyed by this field's row id, so the
            // field must already be saved.
            field.layout = new Select().from(Layout.class).where("field = ?", field.getId()).executeSingle();
            prepareDbLayout(field.layout);

            field.fieldLayouts =field.dbFieldLayouts();

            for (FieldLayout fieldLayout : field.fieldLayouts) {
                fieldLayout.containerFields = fieldLayout.dbContainerFields();
                prepareDbFields(fieldLayout.containerFields);

            }
        }
    }

    /**
     * Parses the action's UTF-8 bytes into a JSONObject; on a decoding or parse error the
     * exception is swallowed and action.data keeps its previous value.
     */
    private static void deSerializeActionData(Action action) {

        try {

            action.data = new JSONObject(new String(action.dbData, "UTF-8"));

        } catch (Exception e) {
        }
    }

    /**
     * Same parsing as deSerializeActionData, applied to a dialog's stored bytes; errors leave the
     * dialog's data unchanged.
     */
    private static void deSerializeDialogData(TDDialog dialog) {

        try {
            dialog.setData(new JSONObject(new String(dialog.getDbData(), "UTF-8")));

        } catch (Exception e) {
        }
    }

    /**
     * Splits a pipe-joined string into a list; null or empty input gives an empty list.
     * String.split drops trailing empty pieces, so "a|b|" yields [a, b].
     */
    private static ArrayList<String> deSerializeStrings(String s) {
        ArrayList<String> stringList = new ArrayList<>();

        if (s != null && !s.isEmpty())
            stringList.addAll(Arrays.asList(s.split("\\|")));

        return stringList;
    }

    /**
     * Writes one screen and, recursively, its child screens, skipping the write when an identical
     * copy is already stored.
     */
    private void saveScreenToDbInternal(Screen screen) {
        if (NO_DB)
            return;


        if (screen == null)
            return;

        // When in-memory storage is on, a sensitive screen is kept only in memory and neither it
        // nor its children reach the database.
        if (screen.params.contains("TDScreenOptionHasSensitiveData") &&
                ApiInstance.dataManager.dataInMemory) {

            ApiInstance.dataManager.saveScreenToMemory(screen);

            return;
        }

        // A stored row with the same name, identifier, hash and app version means nothing changed.
        // A hash of '-1' never counts as a match, so such screens are always rewritten.
        if (new Select()
                .from(Screen.class)
                .where("name = ? AND identifier = ? AND hashCode = ? AND appVersion = ? AND hashCode != '-1'", screen.name, screen.identifier, screen.hashCode, screen.appVersion)
                .exists())
            return;


        // Any older copy with the same name and identifier is deleted with all its children before
        // the new one is written.
        if (new Select()
                .from(Screen.class)
                .where("name = ? AND identifier = ?", screen.name, screen.identifier)
                .exists()) {
            deleteScreenFromDbInternal(new Select()
                    .from(Screen.class)
                    .where("name = ? AND identifier = ?", screen.name, screen.identifier)
                    .executeSingle());
        }

        updateScreenData(screen);

        for (Screen sc : screen.childScreens) {
            saveScreenToDbInternal(sc);
        }
    }

    /**
     * Turns a value map into one byte array: each value is encoded on its own and stored under its
     * key plus a type suffix, then the whole map is Java-serialized. An empty map returns null.
     * Values of any other type, and entries whose encoding throws, are left out.
     */
    private static byte[] serializeDataInternal(HashMap<String, Object> dataMap) {
        if (dataMap.size() == 0)
            return null;

        HashMap<String, byte[]> serializedMap = new HashMap<>();

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            // JSON values are checked before Serializable, so a JSONObject is stored as text:
            // {"title": {...}} becomes {"title.jo": UTF-8 bytes of its JSON text}.
            if (entry.getValue() instanceof JSONObject) {
                try {
                    byte[] valueAsBytes = entry.getValue().toString().getBytes(Charset.forName("UTF-8"));

                    serializedMap.put(entry.getKey() + ".jo", valueAsBytes);
                } catch (Exception e) {
                }
            } else if (entry.getValue() instanceof JSONArray) {

                try {
                    byte[] valueAsBytes = entry.getValue().toString().getBytes(Charset.forName("UTF-8"));

                    serializedMap.put(entry.getKey() + ".ja", valueAsBytes);
                } catch (Exception e) {
                }

            } else if (entry.getValue() instanceof Serializable) {

                try {
                    ByteArrayOutputStream valueOut = new ByteArrayOutputStream(512);
                    ObjectOutputStream valueObjOut = new ObjectOutputStream(valueOut);

                    valueObjOut.writeObject(entry.getValue());
                    byte[] valueAsBytes = valueOut.toByteArray();

                    serializedMap.put(entry.getKey() + ".se", valueAsBytes);
                } catch (Exception e) {
                }
            }
        }

        ByteArrayOutputStream out;

        try {
            out = new ByteArrayOutputStream(512);
            ObjectOutputStream objOut = new ObjectOutputStream(out);

            objOut.writeObject(serializedMap);

            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] serializeData(HashMap<String, Object> map) {
        return serializeDataInternal(map);
    }

    /**
     * Packs a screen's in-memory values into its db columns and writes the screen and its
     * dependent rows. It does not check for existing copies; callers remove those first.
     */
    private void updateScreenData(Screen screen) {
        if (NO_DB)
            return;

        if (screen == null)
            return;

        screen.dbData = serializeData(screen.data);
        screen.dbParams = serializeStrings(screen.params);

        // The action is saved before the screen so it already has a row id when the screen row is
        // written.
        if (screen.action != null) {

            if (screen.action.data != null)
                screen.action.dbData = screen.action.data.toString().getBytes(Charset.forName("UTF-8"));

            screen.action.save();
        }

        // The screen is saved before its fields, conditionals, dialogs and layouts, so it has a
        // row id before any child row is written.
        saveScreen(screen);

        for (Field field : screen.fields) {
            saveFieldToDb(field);
        }

        for (Field field : screen.footerFields) {
            saveFieldToDb(field);
        }

        for (Field field : screen.hiddenFields) {
            saveFieldToDb(field);
        }

        for (Conditional conditional : screen.conditionals) {
            conditional.save();

            for (Field field : conditional.fields)
                saveFieldToDb(field);
        }

        for (TDDialog dialog : screen.dialogs) {

            if (dialog.getData() != null)
                dialog.setDbData(dialog.getData().toString().getBytes(Charset.forName("UTF-8")));

            dialog.save();

            for (Field field : dialog.getFields())
                saveFieldToDb(field);

            saveLayoutToDb(dialog.getLayout());
        }

        for (ScreenLayout screenLayout : screen.screenLayouts) {
            screenLayout.save();
            for (Section section : screenLayout.sections) {
                // Section field names are joined with "|" and split again by deSerializeStrings
                // when loading.
                section.dbFields = serializeStrings(section.fields);

                section.save();
            }
        }
    }

    @Override
    public void saveScreen(Screen screen) {
        screen.save();
    }

    /**
     * Converts layout objects into storable strings: sizes through stringValue, the below list as
     * JSON array text, and padding through its own serializer, then saves the row. A belowMultiple
     * that fails to convert leaves its column unchanged.
     */
    private static void saveLayoutToDb(Layout layout) {
        if (layout == null)
            return;

        if (layout.width != null)
            layout.dbWidth = layout.width.stringValue();

        if (layout.height != null)
            layout.dbHeight = layout.height.stringValue();

        if (layout.belowMultiple != null) {
            try {

                layout.dbBelowMultiple = new JSONArray(layout.belowMultiple).toString();
            } catch (Exception e) {
            }
        }

        if (layout.imagePadding != null)
            layout.dbImagePadding = layout.imagePadding.serialize();

        layout.save();
    }

    /**
     * Reverses saveLayoutToDb, rebuilding each value only when its column is non-null; malformed
     * JSON for the below list is ignored.
     */
    private void prepareDbLayout(Layout layout) {
        if (layout == null)
            return;

        if (layout.dbWidth != null)
            layout.width = Size.fromValue(layout.dbWidth);

        if (layout.dbHeight != null)
            layout.height = Size.fromValue(layout.dbHeight);

        if (layout.dbBelowMultiple != null) {
            try {

                layout.belowMultiple = JSON.toList(new JSONArray(layout.dbBelowMultiple));
            } catch (JSONException e) {
            }
        }

        if (layout.dbImagePadding != null)
            layout.imagePadding = new Padding(layout.dbImagePadding);
    }

    /**
     * Writes a field and everything under it: action, options with their links, links, nested
     * container fields (recursively), layout and rules. field.padding must be non-null because it
     * is serialized unconditionally.
     */
    private static void saveFieldToDb(Field field) {
        field.dbData = serializeDataInternal(field.data);

        if (field.action != null) {
            if (field.action.data != null)
                field.action.dbData = field.action.data.toString().getBytes(Charset.forName("UTF-8"));

            field.action.dbPreNavigation = serializeStrings(field.action.preNavigation);
            field.action.dbPostNavigation = serializeStrings(field.action.postNavigation);

            // The action is saved before the field so its row id exists when the field row is
            // written.
            field.action.save();
        }

        field.dbParams = serializeStrings(field.params);
        field.dbPadding = field.padding.serialize();

        field.save();

        for (FieldOption option : field.options) {
            option.save();

            for (Link link : option.links) {
                link.save();
            }
        }

        for (Link link : field.links) {
            link.save();
        }

        for (FieldLayout fieldLayout : field.fieldLayouts) {
            fieldLayout.save();

            for (Field containerField : fieldLayout.containerFields) {
                saveFieldToDb(containerField);
            }
        }

        saveLayoutToDb(field.layout);

        for (Rule rule : field.rules) {
            rule.dbQuestions = serializeStrings(rule.getQuestions());

            rule.save();
        }
    }

    /**
     * Joins strings with "|" and skips empty entries. Because the separator is added by position,
     * a trailing empty entry leaves a trailing pipe: ["a", ""] gives "a|", which
     * deSerializeStrings reads back as [a]. An entry that itself contains "|" splits into several
     * entries when read back.
     */
    private static String serializeStrings(List<String> stringList) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < stringList.size(); i++) {
            String s = stringList.get(i);

            if (s.isEmpty())
                continue;

            builder.append(s);

            if (stringList.size() > 1 && i < stringList.size() - 1)
                builder.append("|");
        }


        return builder.toString();
    }

    /**
     * Deletes a stored screen and its dependent rows in child-first order, reading children from
     * the database rather than the in-memory lists and recursing through child screens. A screen
     * without a row id has nothing stored and is ignored.
     */
    private void deleteScreenFromDbInternal(Screen screen) {
        if (NO_DB)
            return;

        if (screen == null)
            return;

        if (screen.getId() == null)
            return;

        if (screen.action != null && screen.action.getId() != null)
            screen.action.delete();

        deleteFieldsFromDb(screen.dbFields());
        deleteFieldsFromDb(screen.dbFooterFields());
        deleteFieldsFromDb(screen.dbHiddenFields());

        for (Conditional conditional : screen.dbConditionals()) {
            if (conditional.getId() == null)
                continue;

            deleteFieldsFromDb(conditional.dbFields());

            conditional.delete();
        }

        for (TDDialog dialog : screen.dbDialogs()) {
            if (dialog.getId() == null)
                continue;

            deleteFieldsFromDb(dialog.dbFields());

            dialog.delete();
        }

        for (Screen childScreen : screen.dbChildScreens()) {
            deleteScreenFromDbInternal(childScreen);
        }

        screen.delete();
    }

    /**
     * Removes each stored field with its action, its options and their links, its direct links and
     * its rules, then the field row itself; unsaved fields are skipped.
     */
    private static void deleteFieldsFromDb(List<Field> fields) {
        for (Field field : fields) {
            if (field.getId() == null)
                continue;

            if (field.action != null && field.action.getId() != null)
                field.action.delete();

            List<FieldOption> options = field.dbOptions();

            for (FieldOption option : options) {
                List<Link> optionLinks = option.dbLinks();

                for (Link link : optionLinks) {
                    link.delete();
                }

                option.delete();
            }

            List<Link> links = field.dblinks();

            for (Link link : links) {
                link.delete();
            }

            List<Rule> rules = field.dbRules();

            for (Rule rule : rules) {
                rule.delete();
            }

            field.delete();
        }
    }

    @Override
    public Screen getScreenByIdentifier(String screenIdentifier) {
        if (NO_DB)
            return null;

        if (screenIdentifier == null || screenIdentifier.isEmpty())
            return null;


        // An in-memory sensitive screen is returned directly, or as the result of deepCopy(null)
        // when it has fields with conditional rules, so those callers do not get the cached
        // instance.
        if (ApiInstance.dataManager.secureScreenByIdentifiers.containsKey(screenIdentifier)) {
            Screen s = ApiInstance.dataManager.secureScreenByIdentifiers.get(screenIdentifier);

            if (s != null && ScreenUtils.hasFieldsWithConditionalRules(s))
                s = s.deepCopy(null);

            return s;
        }

        // Unlike getScreenByName, there is no ordering here; the first row with this identifier is
        // used.
        Screen screen = new Select().from(Screen.class).where("identifier = ?", screenIdentifier).executeSingle();

        if (screen == null)
            return null;

        prepareDbScreen(screen);

        String action = "";

        if (screen.action != null)
            action = " action: " + screen.action.type + " : " + screen.action.value;

        Logger.TDLogV(this, " getScreenByIdentifier: " + screen.name + " | " + screen.identifier + " | " + screen.osController + " | " + action + " | " + screen.hashCode);

        return screen;
    }

    /**
     * Deletes every stored campaign whose name is missing from the list; an empty list deletes all
     * stored campaigns.
     */
    @Override
    public void deleteInactiveGeoCampaigns(ArrayList<String> activeCampaigns) {
        if (NO_DB)
            return;

        List<GeoCampaign> campaigns = new Select().from(GeoCampaign.class).execute();

        if (campaigns == null || campaigns.size() == 0)
            return;

        for (GeoCampaign campaign : campaigns) {
            if (!activeCampaigns.contains(campaign.name)) {
                deleteGeoCampaign(campaign);
            }
        }
    }

    @Override
    public List<Screen> getSecureScreens() {
        List<Screen> secureScreens = new ArrayList<Screen>();

        if (NO_DB)
            return secureScreens;


        ActiveAndroid.beginTransaction();

        try {

            List<Screen> screens = new Select().from(Screen.class).execute();

            for (Screen screen : screens) {
                // The sensitive-data flag is found by a substring search in the pipe-joined params
                // column, so the row's params do not need to be unpacked first.
                if (!screen.dbParams.contains("TDScreenOptionHasSensitiveData"))
                    continue;

                prepareDbScreen(screen);
                secureScreens.add(screen);
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }


        return secureScreens;
    }

    @Override
    public void deleteAuthCredentials() {
        if (NO_DB)
            return;

        List<HTTPCredential> credentials = new Select().from(HTTPCredential.class).execute();

        // the last credential is kept but cleared, all others are deleted
        if (credentials != null && credentials.size() > 0) {
            for (int i = 0; i < credentials.size(); i++) {
                HTTPCredential credential = credentials.get(i);

                if (i != credentials.size() - 1) {
                    credential.delete();
                } else {
                    credential.password = "";
                    credential.user = "";

                    credential.save();
                }

            }
        }

        // All stored OAuth parameter rows are removed, with no row kept.
        List<OauthParams> oauthParams = new Select().from(OauthParams.class).execute();

        if (oauthParams != null) {
            for (OauthParams oauthParam : oauthParams) {
                oauthParam.delete();
            }
        }
    }

    // deletes the stored copy of the screen and saves it again under fresh ids
    @Override
    public Screen reSaveScreenData(Screen screen) {
        if (NO_DB)
            return null;

        ActiveAndroid.beginTransaction();

        try {
            // The stored copy must be deleted while the in-memory objects still hold their old
            // ids, since deletion looks rows up by those ids.
            deleteScreenFromDbInternal(screen);

            // After the ids are reset, every later save writes new rows instead of updating the
            // deleted ones.
            screen.resetId();

            if (screen.action != null)
                screen.action.resetId();

            for (final Field field : screen.fields) {
                resetFieldId(field);
            }

            for (final Field field : screen.footerFields) {
                resetFieldId(field);
            }

            for (Field field : screen.hiddenFields) {
                resetFieldId(field);
            }

            for (final Conditional conditional : screen.conditionals) {
                conditional.resetId();

                for (final Field field : conditional.fields) {
                    resetFieldId(field);
                }
            }

            for (final TDDialog dialog : screen.dialogs) {
                dialog.resetId();

                for (final Field field : dialog.getFields()) {
                    resetFieldId(field);
                }

                if (dialog.getLayout() != null)
                    dialog.getLayout().resetId();
            }

            for (ScreenLayout sl : screen.screenLayouts) {
                sl.resetId();
                for (Section s : sl.sections) {
                    s.resetId();
                }
            }

            // Unlike saveScreenToDbInternal, a sensitive screen is stored in memory and is still
            // written to the database below.
            if (screen.params.contains("TDScreenOptionHasSensitiveData") &&
                    ApiInstance.dataManager.dataInMemory) {
                ApiInstance.dataManager.saveScreenToMemory(screen);
            }

            updateScreenData(screen);

            for (Screen sc : screen.childScreens) {
                saveScreenToDbInternal(sc);
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {

            ActiveAndroid.endTransaction();
        }

        // The screen is read back by name after the transaction ends, so an in-memory sensitive
        // copy is returned ahead of the database row.
        return ApiInstance.data.getScreenByName(screen.name);
    }

    /**
     * Clears the row ids of a field and every object under it, including each rule's referenced
     * field and, recursively, the fields inside its field layouts, so the next save inserts fresh
     * rows.
     */
    private static void resetFieldId(final Field field) {
        if (field.action != null) {
            field.action.resetId();
        }

        field.resetId();

        for (final FieldOption option : field.options) {
            option.resetId();

            for (final Link link : option.links) {
                link.resetId();
            }
        }

        for (final Link link : field.links) {
            link.resetId();
        }

        for (final Rule rule : field.rules) {
            rule.resetId();

            if (rule.getField() != null)
                rule.getField().resetId();
        }

        for (final FieldLayout l : field.fieldLayouts) {
            l.resetId();

            for (final Field containerField : l.containerFields ) {
                resetFieldId(containerField);
            }
        }
    }

    /**
     * Empties the screen-related tables one row at a time inside one transaction. It is
     * synchronized on the class, so concurrent calls run one after another.
     */
    public synchronized static void deleteAllScreenData() {
        if (NO_DB)
            return;

        ActiveAndroid.beginTransaction();

        try {

            List<Screen> screens = new Select().from(Screen.class).execute();

            if (screens != null) {
                for (Screen screen : screens) {
                    screen.delete();
                }
            }

            List<Field> fields = new Select().from(Field.class).execute();

            if (fields != null) {
                for (Field field : fields) {
                    field.delete();
                }
            }

            List<FieldOption> fieldOptions = new Select().from(FieldOption.class).execute();

            if (fieldOptions != null) {

                for (FieldOption fieldOption : fieldOptions) {
                    fieldOption.delete();
                }
            }

            List<Conditional> conditionals = new Select().from(Conditional.class).execute();

            if (conditionals != null) {
                for (Conditional conditional : conditionals) {
                    conditional.delete();
                }
            }

            List<TDDialog> dialogs = new Select().from(TDDialog.class).execute();

            if (dialogs != null) {
                for (TDDialog dialog : dialogs) {
                    dialog.delete();
                }
            }

            List<Action> actions = new Select().from(Action.class).execute();

            if (actions != null) {
                for (Action action : actions) {
                    action.delete();
                }
            }

            List<Link> links = new Select().from(Link.class).execute();

            if (links != null) {

                for (Link link : links) {
                    link.delete();
                }

            }

            List<Rule> rules = new Select().from(Rule.class).execute();

            if (rules != null) {
                for (Rule rule : rules) {
                    rule.delete();
                }
            }

            ActiveAndroid.setTransactionSuccessful();

        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void purgeOnLogout() {
        if (NO_DB)
            return;

        // The purge runs on a low-priority background thread, so this method returns before any
        // rows are deleted.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                ActiveAndroid.beginTransaction();

                try {
                    // Only screens whose saveScreen column is '0' are purged; the thread name is
                    // extended with the number found.
                    List<Screen> screens = new Select().from(Screen.class).where("saveScreen = '0'").execute();
                    Thread.currentThread().setName("td__Db_purgeOnLogout_" + screens.size());

                    for (Screen screen : screens) {

                        // Inside the Runnable, this refers to the anonymous Runnable rather than
                        // the DbData instance.
                        Logger.TDLogV(this, " purging(logout) screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);

                        deleteScreenFromDbInternal(screen);
                    }

                    ActiveAndroid.setTransactionSuccessful();

                } finally {
                    ActiveAndroid.endTransaction();
                }

            }
        }, "td__Db_purgeOnLogout");

        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public void saveUser(User user) {
        if (NO_DB)
            return;

        if (user != null)
            user.save();
    }

    @Override
    public void deleteUsers() {
        if (NO_DB)
            return;

        List<User> users = new Select().from(User.class).execute();

        if (users != null) {
            for (User user : users) {
                user.delete();
            }
        }
    }

    @Override
    public void deleteSSOCredentials() {
        if (NO_DB)
            return;

        List<SSOAuth> auths = new Select().from(SSOAuth.class).execute();

        if (auths != null) {
            for (SSOAuth auth : auths) {
                auth.delete();
            }
        }
    }

    @Override
    public SSOAuth getSSOCredentials() {
        if (NO_DB)
            return null;

        return new Select().from(SSOAuth.class).executeSingle();
    }

    @Override
    public void saveSSOCredentials(JSONObject credentials) {
        if (NO_DB)
            return;


        new SSOAuth(credentials).save();
    }

    @Override
    public void saveAuthData(JSONObject newCredentials) {
        if (NO_DB)
            return;


        new AuthData(newCredentials).save();

    }

    @Override
    public void deleteAuthData() {
        if (NO_DB)
            return;

        List<AuthData> authDataList = new Select().from(AuthData.class).execute();

        if (authDataList != null) {
            for (AuthData authData : authDataList) {
                authData.delete();
            }
        }
    }

    @Override
    public AuthData getAuthData() {
        if (NO_DB)
            return null;

        return new Select().from(AuthData.class).executeSingle();
    }

    @Override
    public void deleteScreenFromDb(Screen screen) {
        if (NO_DB)
            return;

        // Matches by name and identifier, not by the passed object's id; executeSingle deletes the
        // first matching copy.
        if (new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).exists()) {
            deleteScreenFromDbInternal(new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).executeSingle());
        }

    }

    @Override
    public void purgeFlow() {
        if (NO_DB)
            return;

        // Purging is skipped entirely while a video consultation is marked as running.
        if (ApiInstance.videoConsultRunning) {
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();

                try {
                    // Screens whose identifier differs from their name are the ones purged;
                    // screens stored with identifier equal to name are kept.
                    List<Screen> screens = new Select().from(Screen.class).where("identifier != name").execute();
                    Thread.currentThread().setName("td__Db_purgeFlow_" + screens.size());

                    for (Screen screen : screens) {
                        Logger.TDLogV(this, " purging screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);

                        deleteScreenFromDbInternal(screen);
                    }

                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "td__Db_purgeFlow");

        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Sets up storage once per process: the instanceof check returns early when a DbData is
     * already installed as ApiInstance.data. The order matters because the key is derived and
     * cached in Cache.dbk before the SQLCipher libraries are loaded and ActiveAndroid is
     * initialized.
     */
    public static void initDb(final Context appContext) {

        if (NO_DB)
            return;

        if (ApiInstance.data instanceof DbData)
            return;

        ApiInstance.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        ApiInstance.prefsEditor = ApiInstance.prefs.edit();

        ApiInstance.appContext = appContext;
        ApiInstance.data = new DbData();

        getDbk(appContext);

        SQLiteDatabase.loadLibs(appContext);

        ActiveAndroid.initialize(appContext);
    }

    /**
     * Returns the cached key value if one exists; otherwise it builds it once and stores it in
     * Cache.dbk, so later calls reuse the same value.
     */
    public static String getDbk(Context context) {

        if (Cache.dbk != null)
            return Cache.dbk;

        String psig = "";

        // Below API 18 the Android KeyStore provider is not used, and the value from getRawOut is
        // used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            psig = getRawOut(context);

        } else {

            try {
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);


                // An existing entry under the alias is reused only when it holds a private key;
                // any other kind of entry is deleted and a new key pair is generated.
                if (keyStore.containsAlias("td_db_key")) {

                    KeyStore.Entry keyStoreEntry = keyStore.getEntry("td_db_key", null);

                    if (keyStoreEntry instanceof KeyStore.PrivateKeyEntry) {

                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStoreEntry;

                        // The value is derived by Misc.getPsig from the getRawOut string and the
                        // stored private key, so it stays the same as long as that key and the
                        // resource string do not change.
                        psig = Misc.getPsig(getRawOut(context), privateKeyEntry.getPrivateKey());

                    } else {
                        keyStore.deleteEntry("td_db_key");

                        psig = createKeyStoreEntry(context);
                    }
                } else {

                    psig = createKeyStoreEntry(context);
                }

            } catch (Exception e) {

                // On any KeyStore failure the error is only logged, and whatever psig held at that
                // point is cached below and returned.
                String msg = e.getMessage();

                Logger.TDLogE(Misc.class, "KeyStore exception: " + msg);
            }
        }

        Cache.dbk = psig;

        return Cache.dbk;
    }

    /**
     * Generates an RSA key pair inside the Android KeyStore under the same alias, with a
     * certificate valid from now for one year, and derives the value from it with Misc.getPsig.
     */
    private static String createKeyStoreEntry(Context context) throws Exception {
        String rawOut = getRawOut(context);

        final Calendar start = new GregorianCalendar();
        final Calendar end = new GregorianCalendar();

        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("td_db_key")
                .setSubject(new X500Principal("CN=td_db_key"))
                .setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();


        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        gen.initialize(spec);

        KeyPair keyPair = gen.generateKeyPair();


        return Misc.getPsig(rawOut, keyPair.getPrivate());
    }

    /**
     * Builds a string from the ui_state resource, index by index: index 5 adds "cx4", index 11
     * adds "Yp", other even indexes copy the resource character, and other odd indexes copy the
     * character at the same index of the fixed literal. Because of the two inserts, the result is
     * three characters longer than the resource string.
     */
    public static String getRawOut(Context context) {
        String uiState = context.getResources().getString(R.string.ui_state);
        String rawOut = "";


        for (int i = 0; i < uiState.length(); i++) {
            if (i == 5) {
                rawOut += "cx4";
                continue;
            }

            if (i == 11) {
                rawOut += "Yp";
                continue;
            }


            // Odd indexes read from the literal, which has 31 characters, so this lookup needs the
            // resource string to be at most 32 characters long.
            if (i % 2 == 0)
                rawOut += uiState.charAt(i);
            else
                rawOut += "0aec1fF67X028edd1a7axC9cfca5cL4".charAt(i);
        }


        return rawOut;
    }
}
