/*
 * Declares the command set that an implementation carries out over a BleGattDrive link, with a
 * MessageStack framing each exchange. Calls pass state to one another through handles. BLE_OpenApp
 * yields the application handle that the app-level calls take. BLE_OpenContainer and
 * BLE_CreateContainer yield the container handle that the certificate, key and cipher calls take.
 * BLE_SetSymtricKey yields a key handle. Because Java passes ints by value, handles and lengths
 * come back in int[] parameters and data in caller-supplied byte[] buffers.
 */
package com.talbevel.mtoken.k5.ble;

import android.bluetooth.BluetoothDevice;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The K5 key's command set over Bluetooth LE. Each BLE_ command returns 0 on success or a step
 * number on failure, and leaves the detailed reason for BLE_GetLastError.
 */
public interface BleLib {

    void setBleGattDrive(BleGattDrive bleGattDrive);

    void setMessageStack(MessageStack messageStack);

    int BLE_Connect(BluetoothDevice device, byte[] data);

    int BLE_Disconnect();

    int BLE_DeriveCommSessionKey(byte[] data, int length);

    int BLE_DeviceInternalAuth();

    /**
     * appHandle is an out-parameter. Pass an array with at least one element and read the handle
     * from appHandle[0]; that int is the appHandle passed to BLE_Login, BLE_OpenContainer and the
     * other app-level calls.
     */
    int BLE_OpenApp(byte[] appName, int[] appHandle);

    int BLE_GenRandom(int length, byte[] outData);

    /**
     * tryCount is an int[] so that the call can report a count back to the caller. The overload
     * below differs only in its extra pinType selector.
     */
    int BLE_Login(int appHandle, byte[] seed, byte[] pin, int[] tryCount);

    int BLE_Login(int appHandle, int pinType, byte[] seed, byte[] pin, int[] tryCount);

    int BLE_ClearSecureState(int appHandle);

    int BLE_ChangePin(int appHandle, byte[] seed, byte[] oldPin, byte[] newPin, int[] tryCount);

    int BLE_ChangePin(int appHandle, int pinType, byte[] seed, byte[] oldPin, byte[] newPin, int[] tryCount);

    int BLE_EnumContainers(int flag, List<String> list);

    int BLE_OpenContainer(int appHandle, byte[] containerName, int[] containerHandle);

    int BLE_CloseContainer(int appHandle, int containerHandle);

    int BLE_GetContainerType(int appHandle, byte[] content, int[] Type, int[] keyType, int[] len1, int[] len2, int[] len3);

    int BLE_ExportCertificate(int appHandle, int containerHandle, int type, byte[] cert, int[] certLen);

    /**
     * This and the other signatures that declare NoSuchAlgorithmException from java.security force
     * callers to catch it or rethrow it as a checked exception.
     */
    int BLE_RSASignData(int appHandle, int containerHandle, int type, int hashHandle, byte[] inData, int inDataLen, byte[] sign, int[] signLen) throws NoSuchAlgorithmException;

    int BLE_RSAVerify(int appHandle, int containerHandle, int type, int hashHandle, byte[] inData, int inDataLen, byte[] sign, int signLen) throws NoSuchAlgorithmException;

    int BLE_SetSymtricKey(int appHandle, int type, int hashHandle, byte[] inData, int inDataLen, int[] keyHandle);

    int BLE_DestroySymtricKey(int appHandle, int containerHandle, int sessionKeyHandle);

    /**
     * Symmetric ciphering is split over Init, Update and Final calls that share appHandle and
     * containerHandle. outDataLen is an int[] so that the produced length can come back in element
     * 0.
     */
    int BLE_EncryptInit(int appHandle, int containerHandle, int encryptHandle, byte[] encrypt, int encryptLen, int encryptMode);

    int BLE_EncryptUpdate(int appHandle, int containerHandle, int type, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen);

    int BLE_EncryptFinal(int appHandle, int containerHandle, int encryptHandle, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen);

    int BLE_DecryptInit(int appHandle, int containerHandle, int decryptHandle, byte[] decrypt, int decryptLen, int decryptMode);

    int BLE_DecryptUpdate(int appHandle, int containerHandle, int type, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen);

    int BLE_DecryptFinal(int appHandle, int containerHandle, int decryptHandle, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen);

    /**
     * No call in the digest group returns or takes a handle, so the state between Init, Update and
     * Final is held by the implementation rather than by the caller.
     */
    int BLE_DigestInit(int appid);

    int BLE_DigestUpdate(byte[] data, int length);

    int BLE_DigestFinal(byte[] data, int length, byte[] hashData, int[] hashLength);

    int BLE_GetDevInfo(byte[] out1, byte[] out2, int[] len);

    int BLE_RSAExportPublicKey(int appHandle, int containerHandle, int keyType, byte[] key, int[] len);

    int BLE_ExtRSAEncrypt(byte[] key, int keyLen, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen);

    int BLE_RSADecrypt(int appHandle, int containerHandle, int type, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen);

    int BLE_ExtRSAVerify(byte[] key, int keyLen, int dwDigestAlgId, byte[] inData, int inDataLen, byte[] sign, int signLen) throws NoSuchAlgorithmException;

    int BLE_ECCSignData(int appHandle, int containerHandle, int dwDigestAlgId, int dwDigestHandle, byte[] inData, byte[] sn, int inDataLen, byte[] sign, int[] signLen);

    int BLE_ECCVerify(byte[] sn, int len, byte[] inData, int inDataLen, byte[] sign, int signLen);

    int BLE_ExtECCEncrypt(byte[] sn, int len, byte[] inData, int inDataLen, byte[] ecc, int[] eccLen);

    int BLE_ECCPrivateDecrypt(int appHandle, int containerHandle, int type, byte[] ecc, int eccLen, byte[] outData, int[] outDataLen);

    int BLE_EnumFiles(int appHandle, List<String> names);

    int BLE_GetFileInfo(int appHandle, byte[] fileName, int[] fileSize, int[] createAttr, int[] readAttr);

    int BLE_ReadFile(int appHandle, byte[] fileName, int offset, int length, byte[] outData, int[] outLength);

    int BLE_WriteFile(int appHandle, byte[] fileName, int offset, byte[] data, int length);

    /**
     * BLE_GetLastError reads the detail code that the last failing command left; BLE_SetLastError
     * lets a caller overwrite that code.
     */
    int BLE_GetLastError();

    void BLE_SetLastError(int errorCode);

    int getWorkState();

    void setWorkState(int workState);

    int BLE_CreaterFile(int appHandle, byte[] fileName, int fileSize, int readRight, int writeRight);

    int BLE_DeleteFile(int appHandle, byte[] fileName);

    int BLE_SetLabel(byte[] label);

    int BLE_GetPINInfo(int appHandle, int pinType, int[] maxRetryCount, int[] remainRetryCount, int[] pinIsAdmin);

    int BLE_UnblockPIN(int appHandle, byte[] seed, byte[] adminPin, byte[] newUserPin, int[] retryCount);

    int BLE_CreateContainer(int appHandle, byte[] containerName, int[] containerHandle);

    int BLE_DeleteContainer(int appHandle, byte[] deleteName);

    int BLE_ImportCertificate(int appHandle, int containerHandle, int keyType, int isSign, byte[] certcode, int certcodeLen);

    int BLE_GenRSAKeyPair(int appHandle, int containerHandle, int keyType, int bitsLen, byte[] pubB, int[] pubBLen);

    int BLE_ImportRSAKeyPair(int appHandle, int containerHandle, int keyPairType, int keyPairTypeLen, int bitsLen, byte[] pubkeyBlob, int pubkeyBlobLen, byte[] privkeyBlob, int privkeyBlobLen);

    int BLE_GenECCKeyPair(int appHandle, int containerHandle, int keyType, int bitsLen, byte[] pubB, int[] pubBLen);

    int BLE_ImportECCKeyPair(int appHandle, int containerHandle, byte[] keyInfo, int keyInfoLen);

    int BLE_ImportExtRSAKeyPair(int appHandle, int containerHandle, int keyPairtype, int keyLen, byte[] keyInfo, int keyInfoLen);

    int BLE_LedControl(int state, int interval);

    int BLE_ECCExportPublicKey(int appHandle, int containerHandle, int keyType, byte[] key, int[] len);

    int BLE_SM3Digest(byte[] userID, int userIDLen, byte[] pubKey, int[] pubKeyLen);

    int BLE_RSAEncrypt(int appHandle, int containerHandle, int symmetricKeyType, byte[] encryptData, int encryptDataLen, byte[] outData, int[] outDataLen);

    void setApduMode(int mode);

    int getApduMode();
}
