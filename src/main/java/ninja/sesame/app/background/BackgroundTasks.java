/*
 * Runs HTTP calls and link-data refreshes on background threads and feeds their results into the
 * shared link store or to a callback. Each HttpTask turns its string parameters into a request in
 * fetchResponse. It hands the reply string, or null on any failure, to a ResponseHolder, which
 * then runs on the main looper with url and response filled in. ContactRefreshTask rebuilds each
 * visible contact's email, call and SMS child links, drops contact links left without any, and
 * adds WhatsApp contact links under the WhatsApp app link. AppRefreshTask matches app links to
 * installed, launchable packages and then loads common and extra links. Both refresh tasks end
 * with a local LINK_DATA_UPDATED broadcast.
 */
package ninja.sesame.app.background;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.LinkBlacklist;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

public class BackgroundTasks {
	/**
	 * Shared callback that only logs what it receives; because it is a single static instance, its
	 * url and response fields hold whatever the last task using it wrote.
	 */
	public static ResponseHolder logResponse = new ResponseHolder() {
		@Override
		public void run() {
			// Byte and char counts differ for non-ASCII text: "é" is 1 char but 2 UTF-8 bytes. A
			// null response logs 0 and 0, and string concatenation then prints the word null.
			int numBytes = (response == null) ? 0 : response.getBytes(Charset.forName("UTF-8")).length;
			int numChars = (response == null) ? 0 : response.length();
			DebugLog.logInfo("server response %d bytes, %d chars", numBytes, numChars);
			DebugLog.logInfo("\n" + response);
		}
	};

	/**
	 * Callback and result carrier in one object. HttpTask writes url when background work starts
	 * and response just before posting run(), so run() reads both fields instead of taking
	 * arguments.
	 */
	public static abstract class ResponseHolder implements Runnable {
		public String url;
		public String response;
	}

	/**
	 * Subclasses supply fetchResponse; the base version returns null, so an unextended task still
	 * runs the callback, with a null response.
	 */
	public static abstract class HttpTask extends AsyncTask<String, Void, String> {
		protected ResponseHolder callback;

		public HttpTask(ResponseHolder callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchResponse(params);
		}

		protected String fetchResponse(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute is already on the main thread, yet deliverResponse posts again, so the
			// callback runs on a later looper turn rather than inside this call.
			deliverResponse(result);
		}

		protected void setUrl(String url) {
			// A null callback makes both setUrl and deliverResponse do nothing, so the task can
			// run fire-and-forget.
			if (callback != null) {
				callback.url = url;
			}
		}

		protected void deliverResponse(String result) {
			if (callback != null) {
				callback.response = result;
				new Handler(Looper.getMainLooper()).post(callback);
			}
		}
	}

	/**
	 * Expects params[0] as the URL followed by alternating name and value strings, sent as a
	 * form-encoded POST body.
	 */
	public static class PostTask extends HttpTask {
		public PostTask(ResponseHolder callback) {
			super(callback);
		}

		@Override
		protected String fetchResponse(String... params) {
			return postForm(params);
		}

		protected String postForm(String... params) {
			String url = params[0];
			super.setUrl(url);
			InputStream inStream = null;
			try {
				StringBuilder builder = new StringBuilder();
				// Pairs start at index 1 in steps of 2: ("u", "a", "1 2", "b", "&") yields
				// "a=1+2&b=%26". An odd count reads past the end, throws, and is caught below,
				// giving null.
				for (int i = 1; i < params.length; i += 2) {
					// The builder is empty only before the first pair, so "&" goes between pairs
					// and never at the front.
					if (builder.length() != 0) {
						// subsequent time around, we need to separate query
						// params with "&"
						builder.append("&");
					}
					builder.append(URLEncoder.encode(params[i], "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
				}
				byte[] postBodyBytes = builder.toString().getBytes("UTF-8");

				HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
				cn.setRequestMethod("POST");
				// Content-Length uses the encoded byte count, not the character count, so it
				// matches what is written.
				cn.setRequestProperty("Content-Length", String.valueOf(postBodyBytes.length));
				cn.setDoOutput(true);

				OutputStream outStream = cn.getOutputStream();
				outStream.write(postBodyBytes);
				outStream.close();

				// HttpURLConnection throws here for error statuses, so a 4xx or 5xx reply ends in
				// the catch and yields null.
				inStream = cn.getInputStream();

				String result = AppUtils.readStream(inStream);
				inStream.close();
				return result;
			} catch (Throwable t) {
				DebugLog.logError("ERROR: unsuccessful communication with server: %s",
					t.getLocalizedMessage());
				return null;
			} finally {
				// Closes the stream on paths where an exception skipped the explicit close;
				// closing twice is harmless.
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Expects params[0] as an optional body and params[1] as a URL template; any further params
	 * fill the template with String.format.
	 */
	public static class RequestTask extends HttpTask {
		public RequestTask(ResponseHolder callback) {
			super(callback);
		}

		@Override
		protected String fetchResponse(String... params) {
			return sendRequest(params);
		}

		protected String sendRequest(String... params) {
			String data = params[0];
			String url = params[1];
			if (params.length > 2) {
				url = String.format(url, Arrays.copyOfRange((Object[])params, 2, params.length));
			}
			super.setUrl(url);

			byte[] dataBytes = null;
			// A non-null body is gzipped and then Base64-encoded with NO_WRAP so no line breaks
			// are added. If gzip returns null, the raw UTF-8 text is sent instead.
			if (data != null) {
				byte[] compressedBytes = AppUtils.gzip(data);
				if (compressedBytes != null) {
					String base64data = Base64.encodeToString(compressedBytes, Base64.NO_WRAP);
					dataBytes = base64data.getBytes(Charset.forName("UTF-8"));
				} else {
					dataBytes = data.getBytes(Charset.forName("UTF-8"));
				}
			}

			InputStream inStream = null;
			try {
				HttpURLConnection cn = (HttpURLConnection)new URL(url).openConnection();
				// Enabling output makes HttpURLConnection send a POST; with no body the request
				// stays a GET. Chunked mode streams in 4096-byte chunks without needing a
				// Content-Length.
				if (dataBytes != null) {
					cn.setDoOutput(true);
					cn.setChunkedStreamingMode(4096);
					OutputStream outStream = cn.getOutputStream();
					outStream.write(dataBytes);
					outStream.close();
				}
				inStream = cn.getInputStream();

				String result = AppUtils.readStream(inStream);

				// Valid JSON passes through unchanged. Any other non-empty reply is taken as
				// Base64 of gzipped text, mirroring the request encoding. Null or empty replies
				// give null, and a decode failure is caught below.
				if (JsonUtils.isValidJson(result)) {
					return result;
				} else if (result != null && !result.isEmpty()) {
					byte[] resultBytes = Base64.decode(result, Base64.NO_WRAP);
					return AppUtils.gunzipToString(resultBytes);
				}
				return null;
			} catch (Throwable t) {
				DebugLog.logError("ERROR: unsuccessful communication with server: %s",
					t.getLocalizedMessage());
				return null;
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * Rebuilds contact links from the contacts provider.
	 */
	public static class ContactRefreshTask extends AsyncTask<Void, Void, Void> {
		private static final String[] contactProjection = new String[] {
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
			ContactsContract.Contacts.TIMES_CONTACTED,
			ContactsContract.Contacts.LAST_TIME_CONTACTED,
		};

		private static final String[] emailProjection = new String[] {
			ContactsContract.CommonDataKinds.Email.DATA,
			ContactsContract.CommonDataKinds.Email.TYPE,
			ContactsContract.CommonDataKinds.Email.LABEL,
		};

		private static final String[] phoneProjection = new String[] {
			ContactsContract.CommonDataKinds.Phone.DATA,
			ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL,
		};

		@Override
		protected Void doInBackground(Void... params) {
			return refreshContacts(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onContactsRefreshed(result);
		}

		protected Void refreshContacts(Void... params) {
			// Without contact permission nothing is read, but onPostExecute still sends the update
			// broadcast.
			if (!SystemHelper.hasPermission(Manifest.permission.READ_CONTACTS)) {
				return null;
			}

			// Lowers the priority of the worker thread running this task so the scan competes less
			// with foreground work.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			ContentResolver contentResolver = Sesame.getContext().getContentResolver();
			// One-element selection array reused across loop turns: it holds the current contact's
			// lookup key for both the email and the phone query.
			String[] whereValues = new String[1];
			Cursor contacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				contactProjection,
				ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?",
				new String[] { "1" },
				null);

			if (contacts != null) {
				int lookupKeyColIndex = contacts.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
				int displayNameColIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);
				int thumbnailUriColIndex = contacts.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
				int timesContactedColIndex = contacts.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED);
				int lastContactedColIndex = contacts.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED);

				while (contacts.moveToNext()) {
					whereValues[0] = contacts.getString(lookupKeyColIndex);
					// The id is the contact's lookup URI, so getOrMake returns the same link on
					// each refresh and keeps fields such as lastUsed.
					String linkId = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, whereValues[0]).toString();
					Link.Contact linkObj = (Link.Contact)Sesame.linkStore.getOrMake(linkId, Link.Type.CONTACT_LINK);

					// display name
					linkObj.displayName = contacts.getString(displayNameColIndex);
					// icon drawable
					String thumbUri = contacts.getString(thumbnailUriColIndex);
					if (thumbUri == null) {
						// Contacts without a thumbnail get the app's bundled face icon, so iconUri
						// is never left null.
						linkObj.iconUri = SystemHelper.getResourceUri("ninja.sesame.app", R.drawable.ic_contact_face);
					} else {
						linkObj.iconUri = Uri.parse(thumbUri);
					}
					// contact frequency
					linkObj.timesContacted = contacts.getInt(timesContactedColIndex);
					// last contact time
					long lastContactTime = contacts.getLong(lastContactedColIndex);
					// lastUsed only moves forward and ignores 0. A stored 5000 with a provider
					// value of 3000 stays 5000.
					if (lastContactTime != 0 && lastContactTime > linkObj.lastUsed) {
						linkObj.lastUsed = lastContactTime;
					}

					// Child links get fresh random UUIDs each run, so the previous ones must be
					// removed from the store first or they would pile up as orphans.
					Sesame.linkStore.removeAllById(linkObj.deepLinkIds);
					linkObj.deepLinkIds.clear();

					// load all associated email adddresses
					Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						emailProjection,
						ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?",
						whereValues,
						null);

					if (emails != null) {
						// cache column indexes
						int emailDataColIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						int emailTypeColIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
						int emailLabelColIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);

						// process each found row
						while (emails.moveToNext()) {
							int emailType = emails.getInt(emailTypeColIndex);
							String typeLabel;
							// Standard types map to fixed English labels and unknown types to "".
							// TYPE_CUSTOM takes the LABEL column, which may be null, hence the
							// nullToEmpty after the switch.
							switch (emailType) {
								case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
									typeLabel = emails.getString(emailLabelColIndex);
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
									typeLabel = "Home";
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
									typeLabel = "Work";
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
									typeLabel = "Other";
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
									typeLabel = "Mobile";
									break;
								default:
									typeLabel = "";
									break;
							}
							typeLabel = AppUtils.nullToEmpty(typeLabel);

							// One email deep link per email row, with a random id, parented to the
							// contact and listed in its deepLinkIds.
							Link.ContactEmailDeepLink emailLink = (Link.ContactEmailDeepLink)Link.makeNew(Link.Type.DEEP_LINK_CONTACT_EMAIL);
							emailLink.id = UUID.randomUUID().toString();
							emailLink.parentId = linkObj.getId();
							emailLink.address = emails.getString(emailDataColIndex);
							emailLink.emailType = typeLabel;
							Sesame.linkStore.put(emailLink);
							linkObj.deepLinkIds.add(emailLink.getId());
						}

						// clean up
						emails.close();
					}

					// load all associated phone numbers
					Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						phoneProjection,
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
						whereValues,
						null);

					if (phones != null) {
						// cache column indexes
						int phoneDataColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
						int phoneNormalizedColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
						int phoneTypeColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
						int phoneLabelColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);

						// process each found row
						while (phones.moveToNext()) {
							int phoneType = phones.getInt(phoneTypeColIndex);
							String typeLabel;
							// Same mapping scheme as for email, over the wider set of phone types.
							switch (phoneType) {
								case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
									typeLabel = phones.getString(phoneLabelColIndex);
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
									typeLabel = "Home";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
									typeLabel = "Mobile";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
									typeLabel = "Work";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
									typeLabel = "Fax Work";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
									typeLabel = "Fax Home";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
									typeLabel = "Pager";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
									typeLabel = "Other";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
									typeLabel = "Callback";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
									typeLabel = "Car";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
									typeLabel = "Company Main";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
									typeLabel = "ISDN";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
									typeLabel = "Main";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
									typeLabel = "Other Fax";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
									typeLabel = "Radio";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
									typeLabel = "Telex";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
									typeLabel = "TTY TDD";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
									typeLabel = "Work Mobile";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
									typeLabel = "Work Pager";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
									typeLabel = "Assistant";
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
									typeLabel = "MMS";
									break;
								default:
									typeLabel = "";
									break;
							}
							typeLabel = AppUtils.nullToEmpty(typeLabel);

							String phoneDisplay = phones.getString(phoneDataColIndex);
							String phoneNormalized = phones.getString(phoneNormalizedColIndex);

							// Each phone row yields two links, a call link and an SMS link,
							// carrying the same display number, normalized number and label.
							Link.ContactPhoneCallDeepLink callLink = (Link.ContactPhoneCallDeepLink)Link.makeNew(Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
							callLink.id = UUID.randomUUID().toString();
							callLink.parentId = linkObj.getId();
							callLink.displayNumber = phoneDisplay;
							callLink.normalizedNumber = phoneNormalized;
							callLink.numberType = typeLabel;
							Sesame.linkStore.put(callLink);
							linkObj.deepLinkIds.add(callLink.getId());

							Link.ContactPhoneSmsDeepLink smsLink = (Link.ContactPhoneSmsDeepLink)Link.makeNew(Link.Type.DEEP_LINK_CONTACT_PHONE_SMS);
							smsLink.id = UUID.randomUUID().toString();
							smsLink.parentId = linkObj.getId();
							smsLink.displayNumber = phoneDisplay;
							smsLink.normalizedNumber = phoneNormalized;
							smsLink.numberType = typeLabel;
							Sesame.linkStore.put(smsLink);
							linkObj.deepLinkIds.add(smsLink.getId());
						}

						// clean up
						phones.close();
					}

					// childIds is replaced with exactly the rebuilt deep links, so it drops
					// anything from earlier runs.
					linkObj.childIds.clear();
					linkObj.childIds.addAll(linkObj.deepLinkIds);
				}
				contacts.close();
			}

			// remove all contact links without associated deep links
			Iterator it = Sesame.linkStore.gatherAllLinks(Link.Type.CONTACT_LINK).iterator();
			// Deletes every contact link whose deepLinkIds is null or empty, including contacts
			// just scanned that have no email or phone rows.
			while (it.hasNext()) {
				Link.Contact linkObj = (Link.Contact)it.next();
				if (linkObj.deepLinkIds == null || linkObj.deepLinkIds.isEmpty()) {
					Sesame.linkStore.removeSolo(linkObj.getId());
					it.remove();
				}
			}

			// perform special WhatsApp contact processing
			Link.App whatsappLinkObj = (Link.App)Sesame.linkStore.get("com.whatsapp");
			// WhatsApp links are added only when an app link with the package id already exists,
			// which AppRefreshTask creates.
			if (whatsappLinkObj != null) {
				// Selects raw contacts whose account type is the WhatsApp package; each one's
				// phone rows are looked up by raw contact id.
				Cursor whatsAppContacts = contentResolver.query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE },
					ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?",
					new String[] { "com.whatsapp" },
					null);
				if (whatsAppContacts != null) {
					while (whatsAppContacts.moveToNext()) {
						int rawContactId = whatsAppContacts.getInt(whatsAppContacts.getColumnIndex(ContactsContract.RawContacts._ID));
						Cursor rawContact = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER },
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
							new String[]{ Integer.toString(rawContactId) },
							null);
						// Only the first phone row of each raw contact is used.
						if (rawContact != null && rawContact.moveToNext()) {
							int nameColIndex = rawContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
							int normalizedColIndex = rawContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
							String name = rawContact.getString(nameColIndex);
							String normalized = rawContact.getString(normalizedColIndex);

							Uri.Builder uriBuilder = new Uri.Builder();
							uriBuilder.scheme("deeplink");
							uriBuilder.authority("com.whatsapp");
							uriBuilder.appendPath("contact");
							uriBuilder.encodedFragment(normalized);
							String deepLinkId = uriBuilder.build().toString();

							// The stored action is an SMS SENDTO intent limited to the WhatsApp
							// package, serialized as an intent: URI string.
							Intent intent = new Intent(Intent.ACTION_SENDTO);
							intent.setData(Uri.parse("sms:" + normalized));
							intent.setPackage("com.whatsapp");

							Link.StaticIntentDeepLink linkObj = (Link.StaticIntentDeepLink)Sesame.linkStore.getOrMake(deepLinkId, Link.Type.DEEP_LINK_STATIC_INTENT);
							linkObj.displayLabel = name;
							linkObj.parentId = "com.whatsapp";
							linkObj.lastUsed = -1L;
							linkObj.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

							// Appended to the app link's children; unlike contact links, this list
							// is not cleared first.
							whatsappLinkObj.childIds.add(linkObj.getId());
						}
						if (rawContact != null) {
							rawContact.close();
						}
					}
					whatsAppContacts.close();
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread and tells local listeners that link data changed.
		 */
		protected void onContactsRefreshed(Void result) {
			DebugLog.logDebug("finished contact refresh");

			Intent intent = new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED");
			LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(intent);
		}
	}

	/**
	 * Synchronizes app links with installed packages.
	 */
	public static class AppRefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return refreshApps(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onAppsRefreshed(result);
		}

		protected Void refreshApps(Void... params) {
			// Skips the whole refresh when the ftux_stage pref is missing (default -1) or at most
			// 0; onPostExecute still broadcasts.
			if (Prefs.getInt("ftux_stage", -1) <= 0) {
				return null;
			} else {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}

			Context ctx = Sesame.getContext();
			try {
				PackageManager pm = ctx.getPackageManager();
				List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
				int len = installedApps.size();
				for (int i = 0; i < len; i++) {
					ApplicationInfo appInfo = installedApps.get(i);
					String packageName = appInfo.packageName;
					// Per-package try so one failing package does not stop the loop; the failure
					// is only echoed.
					try {
						// pull package details
						Link.App linkObj = (Link.App)Sesame.linkStore.getOrMake(packageName, Link.Type.APP_LINK);
						linkObj.displayLabel = SystemHelper.getAppLabel(packageName);
						linkObj.iconUri = SystemHelper.getAppIconUri(packageName);
						linkObj.iconDrawable = SystemHelper.getAppIcon(packageName);
						linkObj.lastIconUpdate = System.currentTimeMillis();
					} catch (Throwable t) {
						DebugLog.sendRemoteEcho("WARN: failed to fetch app info for %s for link creation: %s",
							packageName, t.getLocalizedMessage());
					}
				}

				// iterate over all links
				for (Link link : Sesame.linkStore.gatherAllLinks()) {
					if (link.getType() != Link.Type.APP_LINK) {
						continue;
					}
					Link.App linkObj = (Link.App)link;
					String packageName = linkObj.getId();
					if (packageName == null) {
						continue;
					}
					try {
						// remove blacklisted links
						if (LinkBlacklist.onList(packageName, null)) {
							Sesame.linkStore.removeTree(linkObj.getId());
						} else if (!SystemHelper.isPackageInstalled(packageName)) {
							Sesame.linkStore.removeTree(linkObj.getId());
						} else {
							// remove non-launchable apps
							Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
							if (launchIntent == null) {
								Sesame.linkStore.removeTree(linkObj.getId());
							} else {
								// create static deep link to launch app
								LinkUtils.createStaticDeepLink(linkObj, launchIntent);
							}
						}
					} catch (Throwable t) {
						DebugLog.sendRemoteEcho("WARN: failed to filter app %s for link removal: %s",
							packageName, t.getLocalizedMessage());
					}
				}

				// load common app links
				Sesame.linkStore.loadCommonLinks();

				// load additional build-time specific links
				Sesame.linkStore.loadLinkExtras();
			} catch (Throwable t) {
				// Any error outside the per-package guards lands here and is reported; the task
				// still returns normally and broadcasts.
				String msg = "could not complete AsyncTask " + BackgroundTasks.AppRefreshTask.this.getClass().getSimpleName();
				DebugLog.reportError(AppUtils.buildErrorReport(msg, t));
			}
			return null;
		}

		/**
		 * Sends the update notice on the local broadcast manager and the persist request as a
		 * regular context broadcast, so receivers registered either way hear it.
		 */
		protected void onAppsRefreshed(Void result) {
			DebugLog.logDebug("finished installed app refresh");

			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Sesame.getContext());

			Intent intent = new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED");
			broadcastManager.sendBroadcast(intent);

			Intent storeData = new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA");
			Sesame.getContext().sendBroadcast(storeData);
		}
	}
}
