package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and retrieves a UUID value. Creates it when first requested, then reuses it across
 * application restarts.
 */
public final class PersistentUUID
{
	/**
	 * Created eagerly; the UUID is cached in this instance for the life of the process.
	 */
	private static PersistentUUID instance = new PersistentUUID();
	private UUID uuid;

	/**
	 * Get singular instance of this Class
	 * 
	 * @return instance
	 */
	public static PersistentUUID getInstance()
	{
		return instance;
	}

	private PersistentUUID()
	{
	}

	/**
	 * Returns, possibly creating, the UUID.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @return The UUID, never null.
	 */
	public UUID getUuid(Context context)
	{
		if (uuid == null)
		{
			// With a null context nothing is read or saved, so each process start yields a
			// different random UUID.
			uuid = loadOrCreateUuid(context);
		}
		return uuid;
	}

	private UUID loadOrCreateUuid(Context context)
	{
		final String UUID_PROPERTY = "uuid";
		UUID requestedUuid = null;

		try
		{
			JSONObject data = readStoredJson(context);
			if (data != null)
			{
				// A missing "uuid" property yields null here and leads to a new UUID.
				String uuidString = data.optString(UUID_PROPERTY, null);
				if (uuidString != null)
				{
					// A malformed string makes fromString throw IllegalArgumentException, which is
					// caught below, so a fresh UUID replaces the stored one.
					requestedUuid = UUID.fromString(uuidString);
				}
			}
		}
		catch (JSONException e)
		{
			Logger.warn("PersistentUUID", "Could not read valid data.");
			Logger.verbose("PersistentUUID", "The exceptios is:", e);
		}
		catch (IllegalArgumentException e)
		{
			Logger.verbose("PersistentUUID", "Loaded JSON data is not valid format.", e);
		}
		catch (NullPointerException e)
		{
			Logger.verbose("PersistentUUID", "Unexpected error.", e);
		}
		catch (Exception e)
		{
			Logger.verbose("PersistentUUID", "Unexpected error.", e);
		}

		// Any read failure leaves this null, so the new UUID is written over whatever was stored.
		if (requestedUuid == null)
		{
			requestedUuid = UUID.randomUUID();

			JSONObject data = new JSONObject();
			try
			{
				data.put(UUID_PROPERTY, requestedUuid.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			try 
			{
				saveJson(context, data);
			}
			catch (Exception e)
			{
				// We can still work without this property being saved.
				// But it would be good to know if there's a problem.
				Logger.warn("PersistentUUID", "Could not write UUID to the shared preference.", e);
			}
		}

		return requestedUuid;
	}

    private JSONObject readStoredJson(Context context) throws JSONException
    {
        // Get stored JSON, or return null if not present
        JSONObject data = null;

        if (context == null)
        {
            Logger.debug("PersistentUUID", "Could not read uuid to SharedPreference, the context is null");
            return null;
        }

        // The file name and key must stay unchanged; otherwise the stored UUID is not found and a
        // new one is issued.
        SharedPreferences preferences = context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", 0);
        try
        {
            // The stored value is a JSON object string holding the UUID under "uuid", not the bare
            // UUID.
            String dataEncoded = preferences.getString("com.ralnevan.android.utils.persistentuuid.uuid", null);
            if (dataEncoded != null)
            {
                data = new JSONObject(dataEncoded);
            }
        }
        catch (ClassCastException e)
        {
            // A non-String value under the key throws ClassCastException and is treated as absent.
            Logger.debug("PersistentUUID", "Could not read UUID from SharedPreference.", e);
        }

        return data;
    }

    private void saveJson(Context context, JSONObject data)
    {
        if (context == null)
        {
            Logger.debug("PersistentUUID", "Could not write uuid to SharedPreference, the context is null");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.ralnevan.android.utils.persistentuuid.uuid", data.toString());
        // apply writes in the background and reports no failure, so the catch in loadOrCreateUuid
        // only sees exceptions thrown before the write.
        editor.apply();
    }
}
