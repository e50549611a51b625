/*
 * Holds the SDK's in-memory screens, geofencing campaigns with their notifications and geofences,
 * and color palettes, with lookup, replace and purge operations over plain lists. Screens arrive
 * through saveScreens, which URLResponse calls after parsing a response, and are later found by
 * name or identifier with case ignored. saveGeoCampaign keeps the flat notification and geofence
 * lists in step with the stored campaigns, and those flat lists back getNotificationByName and
 * getGeofenceById. The current user is kept in ApiInstance.currentUser rather than in this object.
 * deSerializeData turns a serialized map of suffixed keys and byte values into JSON objects, JSON
 * arrays and deserialized objects.
 */
package com.gardafen.members.sdk;

import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.data.palette.TDPalette;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 This class manages data held in memory for the mobile client.
 */
public class Data
{
    /**
     * Charset used by deSerializeData to turn stored bytes into JSON text.
     */
    public static final String ENCODING_UTF_8 = "UTF-8";
    /**
     application screens.
     */
    public List<Screen> screens                  = new Vector<>();
    /**
     geofencing related data
     */
    private List<GeoCampaign> geoCampaigns = new Vector<>();
    /**
     * Flat copies of the notifications and geofences of every campaign stored through
     * saveGeoCampaign, which is the only shown method that adds to or removes from them.
     */
    private List<Notification> notifications = new Vector<>();
    private List<TDGeofence> geofences = new Vector<>();
    private List<TDPalette> palettes = new Vector<>();

    /**
     * Replaces each stored screen that matches a new screen by both name and identifier, ignoring
     * case, then appends the new one at the end. For new screens A (name "home", id "h1") and then
     * B ("home", "h1"), B replaces A, so only the last of such duplicates stays. A screen with the
     * same name but a different identifier is kept alongside.
     */
    public void saveScreens(List<Screen> newScreens)
    {
        for (final Screen screen : newScreens)
        {
            for (int i = 0; i < screens.size(); i++)
            {
                final Screen screenInMemory = screens.get(i);
                if (screenInMemory.name.equalsIgnoreCase(screen.name)
                        && screenInMemory.identifier.equalsIgnoreCase(screen.identifier))
                {
                    screens.remove(screenInMemory);
                    // Steps back so the element shifted into this slot by the removal is checked
                    // too.
                    i--;
                }
            }
            screens.add(screen);
        }
    }

    /**
     enumerate through all Screen objects in this object and return one of them by screen name
     */
    public Screen getScreenByName(String name)
    {
        for (final Screen s : screens)
        {
            // The first match in list order wins; a null name matches nothing and gives null.
            if (s.name.equalsIgnoreCase(name))
                return s;
        }
        return null;
    }

    /**
     Return Notification object from the notifications array by name
     */
    public Notification getNotificationByName(String name)
    {
        for (final Notification n : notifications)
        {
            if (n.name.equalsIgnoreCase(name))
                return n;
        }
        return null;
    }

    public TDGeofence getGeofenceById(String geofenceId)
    {
        for (int i = 0; i < geofences.size(); i++)
        {
            final TDGeofence geo = geofences.get(i);
            if (geo.id.equalsIgnoreCase(geofenceId))
                return geo;
        }
        return null;
    }

    /**
     return the currently logged in user
     */
    public User currentUser()
    {
        return ApiInstance.currentUser;
    }

    public Screen getScreenByIdentifier(String identifier)
    {
        for (final Screen s : screens)
        {
            if (s.identifier.equalsIgnoreCase(identifier))
                return s;
        }
        return null;
    }

    /**
     * Builds a new list on each call, but the Screen objects in it are the same ones still held in
     * memory.
     */
    public List<Screen> getSecureScreens()
    {
        final List<Screen> secureScreens = new ArrayList<>();
        for (final Screen s : screens)
        {
            if (s.dbParams.contains("TDScreenOptionHasSensitiveData"))
                secureScreens.add(s);
        }
        return secureScreens;
    }

    /**
     * Keeps only screens whose saveScreen flag is set; the index steps back after each removal so
     * no neighbour is skipped.
     */
    public void purgeOnLogout()
    {
        /**
         remove all screens that are not marked to be kept
         */
        for (int i = 0; i < screens.size(); i++)
        {
            final Screen s = screens.get(i);
            if (!s.saveScreen)
            {
                screens.remove(i);
                i--;
            }
        }
    }

    public void saveUser(User currentUser)
    {
        // A null user is ignored, so the previously saved user stays current.
        if (currentUser != null)
            ApiInstance.currentUser = currentUser;
    }

    /**
     * Matches on name only, so every screen with that name is removed whatever its identifier; a
     * null argument does nothing.
     */
    public void deleteScreenFromDb(Screen screenToDelete)
    {
        if (screenToDelete == null)
            return;
        for (int i = 0; i < screens.size(); i++)
        {
            if (screens.get(i).name.equalsIgnoreCase(screenToDelete.name))
            {
                screens.remove(i);
                i--;
            }
        }
    }

    /**
     remove anything that is not a generic flow screen
     */
    public void purgeFlow()
    {
        for (int i = 0; i < screens.size(); i++)
        {
            final Screen s = screens.get(i);
            // Keeps a screen only when identifier and name are equal ignoring case: name "home"
            // with identifier "HOME" stays, with identifier "home_2" it is removed.
            if (!s.identifier.equalsIgnoreCase(s.name))
            {
                screens.remove(i);
                i--;
            }
        }
    }

    public GeoCampaign getGeoCampaignByName(String campaignName)
    {
        for (int i = 0; i < geoCampaigns.size(); i++)
        {
            final GeoCampaign campaign = geoCampaigns.get(i);
            if (campaign.name.equalsIgnoreCase(campaignName))
                return campaign;
        }
        return null;
    }

    /**
     * Replaces any stored campaign with the same name, ignoring case. The old campaign's
     * notifications and geofences are taken out of the flat lists first, then the new campaign and
     * all of its notifications and geofences are appended, so the flat lists follow the campaigns
     * saved here.
     */
    public void saveGeoCampaign(GeoCampaign campaign)
    {
        for (int i = 0; i < geoCampaigns.size(); i++)
        {
            final GeoCampaign oldCampaign = geoCampaigns.get(i);
            if (oldCampaign.name.equalsIgnoreCase(campaign.name))
            {
                geoCampaigns.remove(oldCampaign);
                i--;
                for (final Notification n : oldCampaign.notifications)
                {
                    // remove drops only the first element equal to n by its equals.
                    notifications.remove(n);
                }
                for (final TDGeofence g : oldCampaign.geofences)
                {
                    geofences.remove(g);
                }
            }
        }

        geoCampaigns.add(campaign);

        // also keep the campaign's notifications and geofences
        for (final Notification n : campaign.notifications)
        {
            notifications.add(n);
        }
        for (final TDGeofence g : campaign.geofences)
        {
            geofences.add(g);
        }
    }

    public List<GeoCampaign> getGeoCampaigns()
    {
        // Returns the live list, so changes made through it bypass the notification and geofence
        // bookkeeping in saveGeoCampaign.
        return geoCampaigns;
    }

    /**
     palettes held in memory; an equal palette is kept once
     */
    public void savePalettes(Collection<TDPalette> newPalettes)
    {
        // contains also sees palettes added earlier in this same loop, so duplicates inside
        // newPalettes are stored once as well.
        for (final TDPalette palette : newPalettes)
        {
            if (!palettes.contains(palette))
            {
                palettes.add(palette);
            }
        }
    }

    public List<TDPalette> getPalettes()
    {
        return palettes;
    }

    public void deletePalettes()
    {
        palettes.clear();
    }

    public byte[] serializeData(HashMap<String, Object> data)
    {
        return null;
    }

    /**
     take the byte array object representation and create a HashMap object from it.
     if byte array is null then return empty HashMap.
     */
    public static HashMap<String, Object> deSerializeData(byte[] binaryData)
    {
        // The result is built apart from the read map; only entries that decode end up in it.
        final HashMap<String, Object> data = new HashMap<>();
        if (binaryData == null)
            return data;
        HashMap<String, Object> fileMap = new HashMap<>();
        // If the bytes cannot be read or cast as a HashMap, the exception is swallowed and fileMap
        // stays empty, so an empty map is returned.
        try
        {
            fileMap = (HashMap<String, Object>) new ObjectInputStream(new ByteArrayInputStream(
                    binaryData)).readObject();
        } catch (Exception e)
        {
        }
        final Iterator<Map.Entry<String, Object>> iter = fileMap.entrySet().iterator();
        while (iter.hasNext())
        {
            final Map.Entry<String, Object> entry = iter.next();
            final String key = entry.getKey()
                    .toString();
            final Object obj = entry.getValue();

            // Drops entries whose value is not a byte array or whose key is shorter than the
            // three-character suffix.
            if (obj instanceof byte[] == false || key.length() < 3)
            {
                iter.remove();
                continue;
            }

            // The last three characters pick the decoding: for "profile.jo" the type is ".jo", the
            // bytes are parsed as a JSONObject and stored under "profile". Any other suffix, or a
            // failed parse, leaves the entry out of the result without an error.
            final String type = key.substring(key.length() - 3, key.length());
            // JO (json object)
            if (type.equals(".jo"))
            {
                // json object
                try
                {
                    final JSONObject jo = new JSONObject(new String((byte[]) obj, ENCODING_UTF_8));
                    // replace strips every ".jo" in the key, not only the suffix, so "a.jo.jo" is
                    // stored as "a".
                    data.put(key.replace(".jo", ""), jo);
                } catch (Exception e)
                {
                }
            } else if (type.equals(".ja"))
            {
                // json array
                try
                {
                    final JSONArray ja = new JSONArray(new String((byte[]) obj, ENCODING_UTF_8));
                    data.put(key.replace(".ja", ""), ja);
                } catch (Exception e)
                {
                }
            } else if (type.equals(".se"))
            {
                // serializable object
                try
                {
                    // A ".se" value is itself a serialized object and is read through a second
                    // ObjectInputStream.
                    final Serializable se = (Serializable) new ObjectInputStream(new ByteArrayInputStream(
                    (byte[]) obj)).readObject();
                    data.put(key.replace(".se", ""), se);
                } catch (Exception e)
                {
                }
            }
            // Each handled entry is removed before moving on to the next one.
            iter.remove();
        }

        return data;
    }

    public void deleteUsers()
    {
    }

    public void deleteAuthCredentials()
    {
    }

    public void saveAuthData(JSONObject authData)
    {
    }

    public void deleteAuthData()
    {
    }

    public AuthData getAuthData()
    {
        return null;
    }

    public void saveSSOCredentials(JSONObject results)
    {
    }

    public void deleteSSOCredentials()
    {
    }

    public SSOAuth getSSOCredentials()
    {
        return null;
    }

    public void prepareDbFields(List<Field> dbFields)
    {
    }

    public Screen reSaveScreenData(Screen s)
    {
        return s;
    }

    public void saveScreen(Screen s)
    {
    }

    public void deleteInactiveGeoCampaigns(ArrayList<String> newCampaigns)
    {
    }

    public void deleteGeoCampaign(GeoCampaign c)
    {
    }

    public void updateGeoCampaign(GeoCampaign c, List<Notification> newNotifications)
    {
    }

    public List<MonitoredGeofence> getMonitoredGeofences()
    {
        return null;
    }
}
