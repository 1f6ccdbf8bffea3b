/*
 * Looks up, creates and removes Android KeyStore entries by alias, sharing one KeyStore from the
 * "AndroidKeyStore" provider through a static field that every instance and subclass reads.
 * isHaveKeyID and isAesHardwareKey load that store only while the field is null, whereas the two
 * delete methods reload it on every call. Failures inside the lookups are printed and turned into
 * false, and only an API level below 18 is thrown to the caller.
 */
package com.galtenex.plus.module.finger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyInfo;

import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import app.strings.NativeHelper;

public abstract class BaseHandle implements HandleInterface {

    protected static final int DEFAULT_KEY_SIZE = 2048;
    public static String AES_ALGORITHM = "AES";
    public static String RSA_ALGORITHM = "RSA";
    protected Context mContext;
    /**
     * Shared by all instances and replaced each time initKeyStore runs.
     */
    public static KeyStore keyStore;

    public BaseHandle(Context context) {
        mContext = context;
    }

    /**
     * Static so callers without a handle can reach the file, such as FingerprintFunctionImpl
     * removing FINGER_IV; the file name comes from NativeHelper.getString(2538).
     */
    public static SharedPreferences getSharedPreferences(Context thisContext) {
        SharedPreferences sharedpreferences = thisContext.getSharedPreferences(NativeHelper.getString(2538), Context.MODE_PRIVATE);
        return sharedpreferences;
    }

    /**
     * Returns true only when the store holds an entry for keyID; a null protection parameter is
     * passed since Android KeyStore entries take none, and every caught exception yields false.
     */
    public boolean isHaveKeyID(String keyID) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new Exception("android Target too lower.");
        }
        try {
            if (keyStore == null) {
                initKeyStore(keyID);
            }
            Entry entry = keyStore.getEntry(keyID, null);
            if (entry != null) {
                return true;
            } else {
                return false;
            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes the key with createAesKey when no entry exists under keyID, so asking can create a key
     * as a side effect; the answer is read from the key's KeyInfo through an AndroidKeyStore
     * SecretKeyFactory. An entry that is not a SecretKeyEntry fails the cast and ends in the
     * generic catch, giving false.
     */
    public boolean isAesHardwareKey(String keyID) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new Exception("android Target too lower.");
        }
        try {
            if (keyStore == null) {
                initKeyStore(keyID);
            }
            Entry entry = keyStore.getEntry(keyID, null);
            SecretKey secretKey = null;
            SecretKeyFactory factory = null;
            if (entry == null) {
                SecretKey key = createAesKey(keyID);
                factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
                return keyInfo.isInsideSecureHardware();
            } else {
                secretKey = ((SecretKeyEntry) entry).getSecretKey();
                factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
                return keyInfo.isInsideSecureHardware();
            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached from the UnrecoverableEntryException and generic Exception branches, which fall
        // through instead of returning.
        return false;
    }

    /**
     * Reloads the store, then deletes only an existing entry, so a missing alias still returns
     * true; false comes only from the three caught exceptions.
     */
    @Override
    public boolean deleteAesKey(String keyID) {
        initKeyStore(keyID);
        try {
            if (keyStore.getEntry(keyID, null) != null) {
                keyStore.deleteEntry(keyID);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
            return false;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * keyID is not used, and load(null) is the form the Android KeyStore takes since it reads no
     * stream. A failed load is only printed, leaving an unloaded store whose later getEntry calls
     * throw KeyStoreException.
     */
    public void initKeyStore(String keyID) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as deleteAesKey; the alias alone decides which entry goes, since the key type is
     * not checked.
     */
    @Override
    public boolean deleteRsaKey(String keyID) {
        initKeyStore(keyID);
        try {
            if (keyStore.getEntry(keyID, null) != null) {
                keyStore.deleteEntry(keyID);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
            return false;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
