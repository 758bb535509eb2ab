/*
 * Runs one contact backup as a NetworkTask that start() launches. execute() fixes the order of
 * work: open the phonebook, build field mappings, count contacts, mark the sync as started, open
 * the server connection, then hand both streams and the task itself to SyncProtocol.syncContacts.
 * During the exchange the protocol calls back into the task's getters and hooks, which read
 * settings from AppData, edit the phonebook, update SyncState and fill the counters and the list
 * of added ids. Afterwards the added ids are acknowledged, the counts are saved, and the
 * connection and phonebook are released in finally. Each failure type maps to an acknowledgement
 * sent to the server and a negative code passed to the processor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStoreException;

// Backup contacts in a separate thread
public final class ContactSyncStarter {
	
    public static void startContactSync(final ActionProcessor actionProcessor) {
        new NetworkTask() {
            // May be null, in which case the result is only logged.
            private ActionProcessor processor = actionProcessor;
            private Jsr75Phonebook phonebook;
            // Zero means not yet counted, so getContactCount queries the phonebook again while
            // this is still 0, e.g. for an empty phonebook.
            private int contactCount = 0;
            private int addedCount = 0;
            private int deletedCount = 0;
            private int updatedCount = 0;
            // Holds a Long for each id returned by a successful addContact; execute sends these in
            // a ContactAck after the sync.
            private Vector addedIds = new Vector();  

            // Entry point of the task: opens the phonebook, runs the sync
            // exchange with the server and reports the result.
            public final void execute() {
            	Log.log(0, "Synchronizing contacts...");

            	int errorCode = 0;
                String errorBody = null;

                OutputStream os = null;
                try {
                    // Bails out before touching the phonebook if the task was already cancelled.
                    this.checkCancelled();

                    // Open phonebook for access
                    this.openPhonebook();

                    // Map the phone's fields to protocol fields (needs the open list)
                    phonebook.initMappings();

                    // compute record count
                    this.getContactCount();

                    // set sync state to initialization
                    SyncState.getInstance().startSync();

                    // open connection and its streams
                    super.openConnection(AppData.getServerUrl());
                    // The streams are taken only after openConnection, so a failure before this
                    // point leaves os null when the catch blocks write their ack.
                    InputStream is = super.getInputStream();
                    os = super.getOutputStream();

                    // Blocks for the whole exchange and drives every callback below; when it
                    // returns, the counters and addedIds are final.
                    SyncProtocol.syncContacts(is, os, this);

                    // Acknowledge the ids of newly added contacts
                    ContactAck contactAck = null;
                    contactAck = new ContactAck();
                    // Sends every id, in the order added, so the server can link its records to
                    // the phone's new entries.
                    for (Enumeration ids = addedIds.elements(); ids.hasMoreElements(); ) {
                        contactAck.addRecordId(((Long)ids.nextElement()).longValue());
                    }

                    SyncProtocol.writeRecord(os, contactAck);

                    // Save sync metrics
                    AppData.setDoFullContactSync(false);

                    // contactCount is the count taken before the exchange, so it does not include
                    // contacts added during this sync.
                    AppData.setNumContactsBackedUp(contactCount);
                    AppData.setNumContactsAdded(this.addedCount);
                    AppData.setNumContactsUpdated(this.updatedCount);
                    AppData.setNumContactsDeleted(this.deletedCount);

                    AppData.resetFullSyncIfNeeded(true);
                    AppData.setLastSyncTime(System.currentTimeMillis());

                    AppData.saveProperties();

                    // successful sync
                    SyncState.getInstance().finishSync();
                } catch (OutOfMemoryError e) {
                    Log.log(3, "Failed to sync contacts: out of memory:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    // Each catch logs, sends an ack code to the server on os and picks the error
                    // code the processor receives.
                    SyncProtocol.writeAck(os, (short) 3);
                    errorCode = -2004;
                } catch (ConnectionNotFoundException e) {
                    Log.log(3, "Failed to sync contacts: network error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 0);
                    errorCode = -2005;
                } catch (InterruptedIOException e) {
                    // Likely due to a timeout, which we'll handle like a cancellation.
                    Log.log(3, "Failed to sync contacts: interrupted:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 7);
                    errorCode = -2003;
                } catch (IOException e) {
                    Log.log(3, "Failed to sync contacts: I/O error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    // A cancellation can surface as an I/O failure, so the task's cancelled flag
                    // decides between reporting a cancel (-2003) and a network error (-2005).
                    if (cancelled) {
                        SyncProtocol.writeAck(os, (short) 7);
                        errorCode = -2003;
                    } else {
                        SyncProtocol.writeAck(os, (short) 0);
                        errorCode = -2005;
                    }
                } catch (InterruptedException e) {
                    Log.log(3, "Failed to sync contacts: cancelled:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 7);
                    errorCode = -2003;
                } catch (SecurityException e) {
                    Log.log(3, "Failed to sync contacts: security error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 0);
                    errorCode = -2002;
                } catch (RecordStoreException e) {
                    Log.log(3, "Failed to sync contacts: persist error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 2);
                    errorCode = -2006;
                } catch (AuthException e) {
                    Log.log(3, "Failed to sync contacts: auth error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 0);
                    errorCode = -2007;
                    // The server's response body travels to the processor along with the code.
                    errorBody = e.responseBody;
                } catch (CodedException e) {
                    Log.log(3, "Failed to sync contacts: phonebook error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    // Translate into appropriate error codes
                    switch (e.errorCode) {
                    case 0:
                        SyncProtocol.writeAck(os, (short) 2);
                        errorCode = -2008;
                        break;
                    case 1:
                        SyncProtocol.writeAck(os, (short) 0);
                        errorCode = -2009;
                        break;
                    default:
                        SyncProtocol.writeAck(os, (short) 0);
                        errorCode = -2010;
                        break;
                    }
                } catch (ErrorException e) {
                	Log.log(3, "Failed to sync contacts: request error:");
                	Log.log(3, new StringBuffer("\t").append(e).toString());
                	SyncProtocol.writeAck(os, (short) 0);
                	errorCode = -2014;
                	errorBody = e.detail; // include any error text
                } catch (ProtocolException e) {
                    Log.log(3, "Failed to sync contacts: protocol error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    SyncProtocol.writeAck(os, (short) 0);
                    errorCode = -2014;
                } catch(Throwable t) {
                    Log.log(3, "Failed to sync contacts: unknown error:");
                    Log.log(3, new StringBuffer("\t").append(t).toString());
                    SyncProtocol.writeAck(os, (short) 0);
                    errorCode = -2001;
                } finally {
                    // Runs on success and on every failure, so the connection and phonebook are
                    // released before the processor hears the result.
                    super.closeConnection();
                    releasePhonebook();
                }

                // Reached even after an error, because every catch, including the one for
                // Throwable, completes normally; errorCode stays 0 only on success.
                if (processor != null) {
                    processor.contactSyncDone((short)errorCode, errorBody);
                }
                Log.log(0, "...Done");
            }

            public final String getDeviceId() throws InterruptedException {
                checkCancelled();
                return AppData.getDeviceId();
            }

            public final String getPin() throws InterruptedException {
                checkCancelled();
                return AppData.getPin();
            }

            public final String getAccount() throws InterruptedException {
                checkCancelled();
                return AppData.getPhoneNumber();
            }

            public final int getBaseFlags() throws InterruptedException {
                checkCancelled();
                return AppData.getSocketFlags();
            }

            public final String getDeviceName() throws InterruptedException {
                checkCancelled();
                return AppData.getDeviceName();
            }

            public final String getLanguage() throws InterruptedException {
                checkCancelled();
                return AppData.getLanguage();
            }

            public final boolean isFullSync() throws InterruptedException {
                checkCancelled();
                // Sync mode 0 counts as a full sync.
                return SyncState.getSyncMode() == 0;
            }

            public final boolean isPartialSync() throws InterruptedException {
                checkCancelled();
                return AppData.isPartialSync();
            }

            public final int getContactCount() throws InterruptedException, CodedException {
                checkCancelled();
                // Counts once and caches the result; later calls, such as from the protocol, reuse
                // it.
                if (contactCount == 0) {
                    contactCount = phonebook.getContactCount();
                }
                return contactCount;
            }

            public final ContactDto nextContact() throws InterruptedException, CodedException {
                checkCancelled();
                return phonebook.nextContact();
            }

            public final void addContact(ContactDto contact) throws InterruptedException, CodedException {
                checkCancelled();
                // SyncState is told before the phonebook call, so progress counts attempts,
                // including soft failures.
                SyncState.getInstance().contactAdded();

                // Add a contact
                long id = phonebook.addContact(contact);
                // A negative id is a soft failure: it is logged, not acknowledged and not counted,
                // and the sync continues.
                if (id >= 0) {
                    // Record addition ACK
                    addedIds.addElement(new Long(id));
                    addedCount++;
                } else {
                    Log.log(1, "Contact add - soft fail");
                }
            }

            public final void deleteContact(ContactDto contact) throws CodedException, InterruptedException {
                checkCancelled();
                SyncState.getInstance().contactDeleted();

                try {
                    if (phonebook.deleteContact(contact)) {
                        deletedCount++;
                    } else {
                        Log.log(1, "Contact delete - soft fail");
                    }
                } catch (CodedException e) {
                    // Checking cancellation first makes a phonebook error caused by cancelling
                    // surface as InterruptedException, which execute reports as -2003 instead of a
                    // phonebook error.
                    checkCancelled();
                    Log.log(3, "Contact delete - failed: phonebook error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    throw e;
                } catch (SecurityException e) {
                    Log.log(3, "Contact delete - failed: security error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    throw e;
                }
            }

            public final void updateContact(ContactDto contact) throws CodedException, InterruptedException {
                checkCancelled();
                SyncState.getInstance().contactUpdated();

                try {
                    if (phonebook.updateContact(contact)) {
                        updatedCount++;
                    } else {
                        Log.log(1, "Contact update - soft fail");
                    } 
                } catch (CodedException e) {
                    checkCancelled();
                    Log.log(3, "Contact update - failed: phonebook error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    throw e;
                } catch (SecurityException e) {
                    Log.log(3, "Contact update - failed: security error:");
                    Log.log(3, new StringBuffer("\t").append(e).toString());
                    throw e;
                }
            }

            public final void beforeSendContacts() throws InterruptedException {
                checkCancelled();
                Log.log(0, "Starting contact sync request.");
            }

            public final void beforeContact() throws InterruptedException {
                checkCancelled();
                Log.log(0, "Sending contacts...");
                // Starts send progress against the cached count, so getContactCount must already
                // have run, as execute ensures.
                SyncState.getInstance().startSending(contactCount);
            }

            public final void afterContact() throws InterruptedException {
                checkCancelled();
                SyncState.getInstance().contactSent();
            }

            public final void onUploaded() throws InterruptedException {
                checkCancelled();
                Log.log(0, "Sending contacts done.");
                SyncState.getInstance().sendingDone();
            }

            public final void beforeReceive() throws InterruptedException {
                checkCancelled();
                Log.log(0, "Starting contact sync response.");
            }

            public final void onReceiveStart(int number) throws InterruptedException {
                checkCancelled();
                Log.log(0, "Receiving contacts...");
                SyncState.getInstance().startReceiving(number);
            }

            public final void onContactProcessed() throws InterruptedException {
                checkCancelled();
            }

            public final void onReceiveEnd() throws InterruptedException {
                checkCancelled();
                Log.log(0, "Receiving contacts done.");
            }

            public final void onUpdateCount(int size) throws InterruptedException {
                checkCancelled();
                // Stores the server-reported size straight into AppData; it is saved with the
                // other metrics in execute.
                AppData.setNumContactsReceived(size);
            }

            private void openPhonebook() throws Exception {
                phonebook = PhonebookLoader.getPhonebook();
                if (phonebook == null) {
                    // A missing phonebook module is a plain Exception, which execute's Throwable
                    // catch reports as -2001.
                    throw new Exception("Phonebook module missing");
                }
                phonebook.openPhonebook();
            }

            // Safe to call when openPhonebook failed early, since phonebook then stays null; a
            // close error is only logged so it cannot hide the sync result.
            private void releasePhonebook() {
                if (phonebook != null) {
                    try {
                        phonebook.closePhonebook();
                    } catch (CodedException e) {
                        Log.log(3, "Failed to close phonebook: ");
                        Log.log(3, new StringBuffer("\t").append(e).toString());
                    }
                }
            }

        }.start();
    }
}
