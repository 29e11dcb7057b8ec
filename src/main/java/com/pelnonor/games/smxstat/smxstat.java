/*
 * Collects usage data for a libGDX app: activities and text messages are buffered in a Preferences
 * store and sent by POST to one server URL, along with a client ID and password that the server
 * issues. Every request reuses the single shared HttpRequest and is guarded by the inAction flag.
 * A sending method called while a request is in flight adds itself to callNext and returns. The
 * response handlers clear the flag and, on success, post the next queued call to the app thread.
 * init must run first, since it creates the request, listeners, preferences and queue that every
 * other method uses.
 */
package com.pelnonor.games.smxstat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class smxstat {

	//request class, to send data
	static private Net.HttpRequest request;
	//reponse class, to handle the response
	static private NetCheck netCheck;
	//reponse class, to handle the response
	static private CheckCrt checkCrt;
	/**
	 * Holds the buffered activities and messages under indexed keys, plus the stored CID and CPW.
	 */
	static private Preferences prefs;
	static private int AppID;
	static private int AppVersion;
	/**
	 * Platform code sent as the "system" parameter, set in init from the application type.
	 */
	static private int AppSystem;
	static private boolean ISDEBUG = true;
	
	/**
	 * Deferred calls that arrived while inAction was set; they run one at a time, in order, as
	 * responses come in.
	 */
	static private Queue<Runnable> callNext;
	/**
	 * True from the moment a request is sent until its listener reacts; the shared request must
	 * not be rewritten while it is set.
	 */
	static private boolean inAction;

	
	/**
	 * Starts the analystics
	 * @param server
	 * @param prefName
	 * @param AppID
	 * @param AppVersion
	 */
	static public void init(String server,String prefName, int AppID, int AppVersion){
		request = new Net.HttpRequest("POST");
		request.setUrl(server);
		netCheck = new NetCheck();
		checkCrt = new CheckCrt();

		smxstat.AppID = AppID;
		smxstat.AppVersion = AppVersion;
		
		// An application type not listed here leaves AppSystem at its previous value, 0 on a first
		// call.
		switch(Gdx.app.getType()){
		case Android:
			AppSystem = 0; break;
		case Applet:
			AppSystem = 1; break;
		case Desktop:
			AppSystem = 2; break;
		case HeadlessDesktop:
			AppSystem = 3; break;
		case WebGL:
			AppSystem = 4; break;
		case iOS:
			AppSystem = 5; break;
		}
		
		prefs = Gdx.app.getPreferences(prefName);
		
		callNext = new LinkedList<Runnable>();
		inAction = false;
		
		// Credentials are requested only once and then reused from preferences.
		if(!prefs.contains("CID")){
			createCID();
		}
		// If createCID has just started a request, submitBuffer finds inAction set and queues
		// itself behind it.
		submitBuffer();
	}
	
	/**
	 * Starts the analystics
	 * @param server
	 * @param prefName
	 * @param AppID
	 * @param AppVersion
	 * @param isDebug
	 */
	static public void init(String server,String prefName, int AppID, int AppVersion, boolean isDebug){
		// Set before delegating so that init's own requests already follow this setting.
		smxstat.ISDEBUG = isDebug;
		init(server, prefName, AppID, AppVersion);
	}
	
	/**
	 * Creates a new CID and CPW
	 */
	static private void createCID(){
		if(inAction){
			callNext.add(new Runnable() {@Override
				public void run() {createCID();}});
			return;
		}
		if(ISDEBUG)System.out.println("createCID");
		request.setContent("a=crtCID&app="+AppID+"&appver="+AppVersion+"&system="+AppSystem);
		Net.HttpResponseListener responseListener = new  Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				// The body is expected as "cid/cpw", so "12/345" stores CID 12 and CPW 345.
				if(httpResponse.getStatus().getStatusCode()>=200 &&httpResponse.getStatus().getStatusCode()<300){
					String[] res = httpResponse.getResultAsString().split("/");
					prefs.putLong("CID", Long.parseLong(res[0]));
					prefs.putLong("CPW", Long.parseLong(res[1]));
					prefs.flush();
				}
				// inAction is cleared before the queued call is posted, so that it does not queue
				// itself again.
				inAction = false;
				if(callNext.size()>0)Gdx.app.postRunnable(callNext.poll());
			}
			// On failure or cancel only the flag is cleared; queued calls stay in callNext until a
			// later response polls them.
			@Override
			public void failed(Throwable throwable) {inAction = false;}
			@Override
			public void cancelled() {inAction = false;}
		};
		inAction = true;
		Gdx.net.sendHttpRequest(request, responseListener);
	}
	
	/**
	 * Adds a new activity given the activity ID to the buffer
	 * @param type
	 */
	static public void postActivity(int type){
		// actcnt is the next free index, so entries occupy indices 0 to actcnt-1.
		int actcnt = prefs.getInteger("actcnt", 0);
		// Encodes the day as year*1000 + day of year, so day 45 becomes year*1000+45; the day of
		// year (at most 366) fits in the last three digits.
		prefs.putInteger("act"+actcnt, Calendar.getInstance().get(Calendar.YEAR)*1000
				+Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		prefs.putInteger("actver"+actcnt, AppVersion);
		prefs.putInteger("acttype"+actcnt, type);
		prefs.putInteger("actcnt", actcnt+1);
		prefs.flush();
	}
	/**
	 * Adds a message to the buffer
	 * @param msg
	 */
	static public void postMessage(String msg){
		int msgcnt = prefs.getInteger("msgcnt", 0);
		prefs.putInteger("msgver"+msgcnt, AppVersion);
		prefs.putLong("msgtime"+msgcnt, TimeUtils.millis());
		prefs.putString("msg"+msgcnt,msg);
		prefs.putInteger("msgcnt", msgcnt+1);
		prefs.flush();
	}
	
	/**
	 * sends the buffer to the server
	 */
	static public void submitBuffer(){
		// checkNet sets inAction, so the two submit calls queue behind it and run only after a
		// "k\n" reply. If there is no connection, the queue is cleared and the buffer stays in
		// preferences for the next call.
		if(inAction){callNext.add(new Runnable() {@Override
		public void run() {submitBuffer();}});return;}
		checkNet();
		submitActivity();
		submitMessages();
	}
	private static void checkNet(){
		if(inAction){callNext.add(new Runnable() {@Override
		public void run() {checkNet();}});return;}
		if(ISDEBUG)System.out.println("checkNet");
		request.setContent("a=cnnctntst");
		inAction = true;
		Gdx.net.sendHttpRequest(request, netCheck);
	}
	private static void submitActivity(){
		if(inAction){callNext.add(new Runnable() {@Override
		public void run() {submitActivity();}});return;}
		if(ISDEBUG)System.out.println("submitActivity");
		// CID and CPW default to 0 if no credentials have been stored yet.
		long cid = prefs.getLong("CID", 0);
		long cpw = prefs.getLong("CPW", 0);
		String day = "";
		int actcnt = prefs.getInteger("actcnt", 0);
		// Each entry becomes "version_type_day", joined by "-". For example, version 3 and type 7
		// give "3_7_" followed by the encoded day.
		for(int i = 0; i < actcnt; i++){
			if(i!=0)day += "-";
			day += prefs.getInteger("actver"+i)+"_"+
					prefs.getInteger("acttype"+i)+"_"+
					prefs.getInteger("act"+i);
			prefs.remove("actver"+i);
			prefs.remove("acttype"+i);
			prefs.remove("act"+i);
		}
		// The buffer is emptied here, before the request is sent, whatever the response turns out
		// to be.
		prefs.putInteger("actcnt", 0);
		prefs.flush();
		request.setContent("a=actvty&cid="+cid+"&cpw="+cpw+"&appver="+AppVersion+"&day="+day);
		if(ISDEBUG)System.out.println("day="+day);
		inAction = true;
		Gdx.net.sendHttpRequest(request, checkCrt);
	}
	private static void submitMessages(){
		if(inAction){callNext.add(new Runnable() {@Override
		public void run() {submitMessages();}});return;}
		if(ISDEBUG)System.out.println("submitMessages");
		long cid = prefs.getLong("CID");
		long cpw = prefs.getLong("CPW");
		String msg = "";
		int msgs = prefs.getInteger("msgcnt", 0);
		for(int i = 0; i < msgs; i++){
			// Each message gets indexed fields: appver0, time0, msg0, then appver1, and so on. The
			// text is form-encoded, so "&" or "=" in it stays inside its field.
			msg+= "&appver"+i+"="+
					prefs.getInteger("msgver"+i)+"&time"+i+"="+
					prefs.getLong("msgtime"+i)+"&"+HttpParametersUtils.convertHttpParameters(
					Collections.singletonMap("msg"+i, prefs.getString("msg"+i)));
			prefs.remove("msgver"+i);
			prefs.remove("msgtime"+i);
			prefs.remove("msg"+i);
		}
		prefs.putInteger("msgcnt", 0);
		prefs.flush();
		// msgcnt tells the server how many indexed field groups follow, from index 0 to msgcnt-1.
		request.setContent("a=msg&cid="+cid+"&cpw="+cpw+"&msgcnt="+msgs+msg);
		if(ISDEBUG)System.out.println("msgcnt="+msgs+msg);
		inAction = true;
		Gdx.net.sendHttpRequest(request, checkCrt);
	}
		
	/**
	 * Handles the connection test; only an exact "k\n" body with a 2xx status lets the queued work
	 * continue.
	 */
	static private class NetCheck implements Net.HttpResponseListener{
		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			if(ISDEBUG)System.out.println("Res"+httpResponse.getStatus().getStatusCode());
			if(httpResponse.getStatus().getStatusCode()>=200 &&httpResponse.getStatus().getStatusCode()<300){
				if(httpResponse.getResultAsString().equals("k\n")){
					if(ISDEBUG)System.out.println("Has internet");
					inAction = false;
					if(callNext.size()>0)Gdx.app.postRunnable(callNext.poll());
				}else{noInternet();}
			}else{noInternet();}
		}

		@Override
		public void failed(Throwable throwable) {
			noInternet();
			if(ISDEBUG)System.out.println(throwable.getMessage());
		}
		
		@Override
		public void cancelled() {
			noInternet();
		}
		private void noInternet(){
			// Drops every queued call, including pending submits and createCID.
			callNext.clear();
			inAction = false;
			if(ISDEBUG)System.out.println("No internet");
		}
	}

	/**
	 * Shared listener for the activity and message uploads.
	 */
	static private class CheckCrt implements Net.HttpResponseListener{
		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			inAction = false;
			if(ISDEBUG)System.out.println("Res"+httpResponse.getStatus().getStatusCode());
			if(httpResponse.getStatus().getStatusCode()>=200 &&httpResponse.getStatus().getStatusCode()<300){
				String resp = httpResponse.getResultAsString();
				if(ISDEBUG)System.out.println(resp);
				// A "crt\n" body triggers a new credential request instead of the next queued
				// call; the remaining queued calls run after createCID's response.
				if(resp.equals("crt\n")){
					Gdx.app.postRunnable(new Runnable() {@Override
					public void run() {createCID();}});
				}else{
					if(callNext.size()>0)Gdx.app.postRunnable(callNext.poll());
				}
			}
		}

		@Override
		public void failed(Throwable throwable) {
			if(ISDEBUG)System.out.println(throwable.getMessage());
			inAction = false;
		}
		
		@Override
		public void cancelled() {inAction = false;}
	}
}
