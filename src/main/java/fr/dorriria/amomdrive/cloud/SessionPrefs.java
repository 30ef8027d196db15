/*
 * Persists the user's login session and app state in a private SharedPreferences file, with the
 * password kept apart in an AWSKeyValueStore. Setters write through one shared editor and commit
 * synchronously, and getters read the same prefs. Structured values (user fields, contract,
 * scores, tips, messages) are stored as JSON strings and rebuilt on read. Any parse failure yields
 * an empty, partial or null result rather than an exception. Every method is synchronized on the
 * instance, so calls through one object are serialized, though separate instances still reach the
 * same file.
 */
package fr.dorriria.amomdrive.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionPrefs {
	SharedPreferences prefs;
	Context context;
	/**
	 * One editor, created once in the constructor, is reused by every setter, and each setter
	 * commits at once, so no write waits on a later call.
	 */
	SharedPreferences.Editor editor;

	public SessionPrefs(Context c)
	{
		context = c;
		prefs = context.getSharedPreferences("AppLogin", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}


	public synchronized void setEmail(String email)
	{
		editor.putString("email", email);
		editor.commit();
	}

	public synchronized void setNotifMensu(int nbr)
	{
		editor.putInt("notifMensu", nbr);
		editor.commit();

	}

	public synchronized void setLoggedIn(boolean isLoggedIn)
	{
		editor.putBoolean("isLoggedIn", isLoggedIn);
		editor.commit();
		// Login and logout both reset the monthly notification counter to 0. The nested call is
		// allowed because synchronized locks are reentrant.
		this.setNotifMensu(0);
	}

	public synchronized void setUserStatic(HashMap<String, String> userData)
	{
		if (userData == null)
		{
			// An empty string fails JSON parsing in getUserStatic, so a null map reads back as an
			// empty map.
			editor.putString("userStatic", "");
		} else {
			JSONObject jsonStr = new JSONObject(userData);
			editor.putString("userStatic",jsonStr.toString());
		}
		editor.commit();
	}

	public synchronized JSONArray getConseilsAuto()
	{
		JSONArray conseilsAuto = null;
		try {
			// Returns null, not an empty array, when neither the stored string nor the default
			// tips parse.
			conseilsAuto = new JSONArray(prefs.getString("conseilsAuto", AppConfig.defaultTipsJson));
		} catch (Exception e) {}

		return conseilsAuto;
	}

	/**
	 * The password is kept encrypted, with a key held in the Android key store.
	 */
	public synchronized String getPassword()
	{
		String password = new AWSKeyValueStore(context, "AppLoginSecure", true).get("password");
		return password == null ? "" : password;
	}

	public synchronized Boolean getPastilleToSync()
	{
		return prefs.getBoolean("pastilleToSync", false);
	}

	public synchronized boolean isSetContrat()
	{
		return prefs.getBoolean("setContrat", false);
	}

	public synchronized HashSet<String> getMessageToShow()
	{
		JSONArray msg = new JSONArray();
		// The default is not valid JSON, so a missing key, or the same string stored by
		// setMessageToShow, falls to the catch and leaves msg as the empty array.
		String messageList = prefs.getString("messageToShow", "Tu ne parseras pas");
		try {
			msg = new JSONArray(messageList);
		} catch (Exception e) {}
		HashSet<String> messages = new HashSet<String>();
		for(int i = 0; i < msg.length(); i++)
		{
			try {
				messages.add(msg.getString(i));
			} catch (Exception e){}
		}

		return messages;
	}

	public synchronized String getIdToken()
	{
		return prefs.getString("IdToken", "");
	}

	public synchronized Boolean getTransmissionError()
	{
		return prefs.getBoolean("transmissionError", false);
	}

	public synchronized boolean isTutoSeen()
	{
		return prefs.getBoolean("tutoSeen", false);
	}

	public synchronized ArrayList<String> getNotifEnAttente()
	{
		String notifEnAttente = prefs.getString("notifEnAttente", "");
		// Entries are stored as "#a#b", which splits into "", "a", "b"; the empty pieces are
		// dropped, giving [a, b]. An entry that itself holds # comes back as separate entries.
		String[] notif = notifEnAttente.split("#");
		ArrayList<String> notifAtt = new ArrayList<String>();
		for(int i = 0; i < notif.length; i++)
		{
			if(!notif[i].equalsIgnoreCase(""))
			{
				notifAtt.add(notif[i]);
			}
		}

		Log.e("NOTIF", "long " + notif.length);

		return notifAtt;
	}

	public synchronized int getNbrNotifAttente()
	{
		return prefs.getInt("nbrNotifAttente", 0);
	}

	public synchronized int getNotifMensu()
	{
		return prefs.getInt("notifMensu", 0);
	}

	public synchronized HashMap<String, Object> getScoresFID()
	{
		HashMap<String, Object> scoresFID = new HashMap<String, Object>();
		JSONObject scoresFIDJson;
		String scoreFIDstr = prefs.getString("scoresFID", "Tu ne parseras pas");
		// Each key is read in turn inside one try. The first missing key or wrong type ends
		// parsing, so the map keeps only the entries put before it, and an unparsable string gives
		// an empty map.
		try {

			scoresFIDJson = new JSONObject(scoreFIDstr);
			scoresFID.put("scoreFID", parseDoubleList(scoresFIDJson.getJSONArray("scoreFID")));
			scoresFID.put("distanceFID", parseDoubleList(scoresFIDJson.getJSONArray("distanceFID")));
			scoresFID.put("tempsFID", parseDoubleList(scoresFIDJson.getJSONArray("tempsFID")));
			scoresFID.put("progression", parseDoubleList(scoresFIDJson.getJSONArray("progression")));
			scoresFID.put("scoreWE", parseDoubleList(scoresFIDJson.getJSONArray("scoreWE")));
			scoresFID.put("_distanceWE", parseDoubleList(scoresFIDJson.getJSONArray("_distanceWE")));
			scoresFID.put("tempsWE", parseDoubleList(scoresFIDJson.getJSONArray("tempsWE")));
			// These three keys hold single numbers, unlike the lists stored under the other keys.
			scoresFID.put("scoreSemestrePrecedent", scoresFIDJson.getDouble("scoreSemestrePrecedent"));
			scoresFID.put("distanceSemestrePrecedent", scoresFIDJson.getDouble("distanceSemestrePrecedent"));
			scoresFID.put("weWasActive", parseDoubleList(scoresFIDJson.getJSONArray("weWasActive")));
			scoresFID.put("yearFid", scoresFIDJson.getDouble("yearFid"));
		} catch (Exception e){}

		return scoresFID;
	}

	public synchronized HashMap<String, Double> getScoreStatic()
	{
		HashMap<String, Double> staticScores = new HashMap<String, Double>();
		String staticScoreString = prefs.getString("scoreStatic", "");
		try {
			JSONObject lastOne = new JSONObject(staticScoreString);
			Iterator<?> keys = lastOne.keys();
			while( keys.hasNext() )
			{
				String key = (String) keys.next();
				// getDouble also accepts numeric strings. The first value that is not a number
				// stops the loop, leaving only the keys read so far.
				staticScores.put(key, lastOne.getDouble(key));
			}

		} catch (Exception e){}


		return staticScores;
	}

	public synchronized String getUid()
	{
		return prefs.getString("uid", "");
	}

	public synchronized HashMap<String, String> getUserStatic()
	{
		HashMap<String, String> userStatic = new HashMap<String, String>();
		String userStaticString = prefs.getString("userStatic", "");
		try {
			JSONObject lastOne = new JSONObject(userStaticString);
			Iterator<?> keys = lastOne.keys();
			while( keys.hasNext() )
			{
				String key = (String) keys.next();
				userStatic.put(key, lastOne.getString(key));
			}

		} catch (Exception e){}


		return userStatic;
	}

	public synchronized boolean isLoggedIn()
	{
		return prefs.getBoolean("isLoggedIn", false);
	}

	public synchronized boolean isMinutePingEnabled()
	{
		// True only when logged in and at least one of the transmission-error, pastille-sync or
		// set-contract flags is set.
		return isLoggedIn() && (getTransmissionError() || getPastilleToSync() || isSetContrat());
	}

	public synchronized void setConseilsAuto(JSONArray items)
	{
		JSONArray conseilsAuto = new JSONArray();
		if (items == null)
		{
			try {
				// With null, the default tips are parsed and written back as JSON; if that parse
				// fails, "[]" is stored instead.
				conseilsAuto = new JSONArray(AppConfig.defaultTipsJson);
			} catch (Exception e) {}
			editor.putString("conseilsAuto", conseilsAuto.toString());
		} else {
			editor.putString("conseilsAuto", items.toString());
		}

		editor.commit();
	}

	public synchronized void setPassword(String password)
	{
		// The password goes only to the secure store, and any copy under "password" in the plain
		// prefs is deleted in the same commit.
		new AWSKeyValueStore(context, "AppLoginSecure", true).put("password", password);
		editor.remove("password");
		editor.commit();
	}


	public synchronized void setScoreStatic(HashMap<String, Double> scores)
	{
		if (scores == null)
		{
			// Stored as an empty string, which getScoreStatic turns into an empty map.
			editor.putString("scoreStatic","");
		} else {
			JSONObject jsonStr = new JSONObject(scores);
			editor.putString("scoreStatic",jsonStr.toString());
		}
		editor.commit();
	}

	public synchronized void setUid(String uid)
	{
		editor.putString("uid", uid);
		editor.commit();
	}

	public synchronized void setTutoSeen(boolean seen)
	{
		editor.putBoolean("tutoSeen", seen);
		editor.commit();
	}

	public synchronized JSONArray getConseilsEco()
	{
		JSONArray conseilsEco = null;
		try {
			conseilsEco = new JSONArray(prefs.getString("conseilsEco", AppConfig.defaultTipsJson));
		} catch (Exception e) {}

		return conseilsEco;
	}

	public synchronized void setIdToken(String idToken)
	{
		editor.putString("IdToken", idToken);
		editor.commit();
	}

	public synchronized void setPastilleToSync(Boolean pastilleToSync)
	{
		editor.putBoolean("pastilleToSync", pastilleToSync);
		editor.commit();
	}

	public synchronized void setConseilsEco(JSONArray items)
	{
		JSONArray conseilsEco = new JSONArray();
		if (items == null)
		{
			try {
				// Same fallback as setConseilsAuto: the default tips, or "[]" if they do not
				// parse.
				conseilsEco = new JSONArray(AppConfig.defaultTipsJson);
			} catch (Exception e) {}
			editor.putString("conseilsEco", conseilsEco.toString());
		} else {
			editor.putString("conseilsEco", items.toString());
		}

		editor.commit();
	}

	public synchronized String getEmail()
	{
		return prefs.getString("email", "");
	}



	public synchronized HashMap<String, String> getContrat()
	{
		HashMap<String, String> contrat = new HashMap<String, String>();
		JSONObject contratJson;
		// A key that was never written falls back to an unparsable default, while setContrat(null)
		// stores an empty string; both read back as an empty map.
		String contratStr = prefs.getString("contrat", "Tu ne parseras pas");
		try {

			contratJson = new JSONObject(contratStr);
			Iterator<?> keys = contratJson.keys();
			while( keys.hasNext() )
			{
				String key = (String) keys.next();
				contrat.put(key, contratJson.getString(key));
			}
		} catch (Exception e){}

		return contrat;
	}

	public synchronized void setTransmissionError(Boolean error)
	{
		editor.putBoolean("transmissionError", error);
		editor.commit();
	}

	private synchronized ArrayList<Double> parseDoubleList(JSONArray jsonListe)
	{
		ArrayList<Double> listParsee = new ArrayList<Double>();
		// An element that cannot be read as a double is skipped, so the list can be shorter than
		// the array and later values shift down an index.
		for(int i = 0 ; i < jsonListe.length();i++)
		{
			try {
				listParsee.add(jsonListe.getDouble(i));
			} catch (Exception e){}
		}

		return listParsee;
	}

	public synchronized void setSetContrat(Boolean setContrat)
	{
		editor.putBoolean("setContrat", setContrat);
		editor.commit();
	}

	public synchronized boolean isDonneesAck()
	{
		// This flag defaults to true when never written, unlike the other flags here, which
		// default to false.
		return prefs.getBoolean("donneesAck", true);
	}

	public synchronized void setScoresFID(HashMap<String, Object> scoresFID)
	{
		JSONObject scoresFIDJson = new JSONObject();

		if (scoresFID == null)
		{
			// Writes the unparsable default string, so getScoresFID then returns an empty map.
			editor.putString("scoresFID","Tu ne parseras pas");

		} else {

			try {

				// Each list value must be an ArrayList<Double> and the three scalars must be
				// Doubles. A failed cast ends the try, and the partial object, holding the keys
				// put so far, is still saved.
				scoresFIDJson.put("scoreFID", new JSONArray((ArrayList<Double>) scoresFID.get("scoreFID")));
				scoresFIDJson.put("distanceFID", new JSONArray((ArrayList<Double>) scoresFID.get("distanceFID")));
				scoresFIDJson.put("tempsFID", new JSONArray((ArrayList<Double>) scoresFID.get("tempsFID")));
				scoresFIDJson.put("progression", new JSONArray((ArrayList<Double>) scoresFID.get("progression")));
				scoresFIDJson.put("scoreSemestrePrecedent", (Double)scoresFID.get("scoreSemestrePrecedent"));
				scoresFIDJson.put("distanceSemestrePrecedent", (Double)scoresFID.get("distanceSemestrePrecedent"));
				scoresFIDJson.put("scoreWE", new JSONArray((ArrayList<Double>) scoresFID.get("scoreWE")));
				scoresFIDJson.put("_distanceWE", new JSONArray((ArrayList<Double>) scoresFID.get("_distanceWE")));
				scoresFIDJson.put("tempsWE", new JSONArray((ArrayList<Double>) scoresFID.get("tempsWE")));
				scoresFIDJson.put("yearFid", (Double)scoresFID.get("yearFid"));
				scoresFIDJson.put("weWasActive", new JSONArray((ArrayList<Double>) scoresFID.get("weWasActive")));

			} catch (Exception e){}

			editor.putString("scoresFID",scoresFIDJson.toString());
		}

		editor.commit();
	}

	public synchronized void setContrat(HashMap<String, String> contrat)
	{
		if (contrat == null)
		{
			editor.putString("contrat","");
		} else {
			JSONObject jsonStr = new JSONObject(contrat);
			editor.putString("contrat",jsonStr.toString());
		}
		editor.commit();
	}

	public synchronized void setMessageToShow(HashSet<String> msgList)
	{
		// msgList must not be null. An empty set is stored as the unparsable default, which
		// getMessageToShow reads back as an empty set.
		if (msgList.isEmpty())
		{
			editor.putString("messageToShow", "Tu ne parseras pas");
		} else {

			JSONArray msg = new JSONArray(msgList);
			editor.putString("messageToShow", msg.toString());
		}
		editor.commit();
	}

	public synchronized void setDonneesAck(boolean donneesAck)
	{
		editor.putBoolean("donneesAck", donneesAck);
		editor.commit();
	}

	public synchronized void setNbrNotifAttente(int nbrNotif)
	{
		editor.putInt("nbrNotifAttente", nbrNotif);
		editor.commit();

	}

	public synchronized void setNotifEnAttente(ArrayList<String> notif)
	{
		String notifEnAttente = "";
		// notif must not be null, and empty strings are dropped. For example, ["a", "", "b"]
		// becomes "#a#b".
		if(!notif.isEmpty())
		{
			for(int i = 0; i < notif.size(); i++)
			{
				if(!notif.get(i).equalsIgnoreCase(""))
				{
					notifEnAttente += "#" + notif.get(i);
				}
			}
		}
		editor.putString("notifEnAttente", notifEnAttente);
		Log.e("NOTIF",notifEnAttente);
		editor.commit();
	}

}
