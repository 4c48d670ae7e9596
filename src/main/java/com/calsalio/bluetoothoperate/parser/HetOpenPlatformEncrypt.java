/*
 * Encrypts and decrypts the payload of packets laid out as 1 code byte, 2 length bytes, 3 command
 * bytes, the payload and 1 trailing CRC byte; the 6 header bytes and the CRC make up
 * `HEADER_LENGTH`. `setKey` must run before either direction is used. `encrypt` rebuilds the
 * packet with a new length field and CRC, because the ciphertext can differ in size. `decode`
 * writes the plaintext back into the same array and leaves the header and CRC as they were.
 */
package com.calsalio.bluetoothoperate.parser;

import com.calsalio.bluetoothbase.callback.parser.Crypt;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothoperate.utils.CRCUtil;
import com.calsalio.bluetoothoperate.utils.Encrypt;

import java.nio.ByteBuffer;


public class HetOpenPlatformEncrypt implements Crypt {
    private static final int HEADER_LENGTH = 7;
    private byte[] key;

    @Override
    public byte[] encrypt(byte[] sendPacket) {
        // A null packet, or one of 7 bytes or fewer with no payload, is returned unchanged.
        if (sendPacket != null && sendPacket.length > HEADER_LENGTH) {
            int rawDataLength = sendPacket.length - HEADER_LENGTH;
            byte[] rawData = new byte[rawDataLength];
            //copy rawData
            System.arraycopy(sendPacket, 6, rawData, 0, rawDataLength);
            //encrypt the rawData
            try {
                byte[] encryptedData = Encrypt.encrypt(key, rawData);
                ByteBuffer encryptedPacket = ByteBuffer.allocate(encryptedData.length + HEADER_LENGTH);
                //packet code
                encryptedPacket.put(sendPacket, 0, 1);
                //packet length
                encryptedPacket.put(ConvertUtil.intToBytesHigh(encryptedData.length + 4, 2));
                //cmd code
                encryptedPacket.put(sendPacket, 3, 3);
                //encrypted rawData
                encryptedPacket.put(encryptedData);
                //crc
                byte[] dataForCrc = new byte[encryptedData.length + 5];
                // The CRC covers everything after the code byte up to the CRC itself: 2 length
                // bytes, 3 command bytes and the payload.
                System.arraycopy(encryptedPacket.array(), 1, dataForCrc, 0, dataForCrc.length);
                encryptedPacket.put(CRCUtil.calcCrc8(dataForCrc));
                sendPacket = encryptedPacket.array();
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the caller gets null rather than the unencrypted packet.
                return null;
            }
        }
        return sendPacket;
    }

    @Override
    public void decode(byte[] receivePacket) {
        // At least one payload byte is required.
        if (receivePacket.length >= HEADER_LENGTH + 1) {
            int rawDataLength = receivePacket.length - HEADER_LENGTH;
            byte[] rawData = new byte[rawDataLength];
            //copy rawData
            System.arraycopy(receivePacket, 6, rawData, 0, rawData.length);
            //decrypted the rawData
            try {
                byte[] encryptedRawData = Encrypt.decrypt(key, rawData);
                // Exactly the input payload length is copied back, so the packet size, length
                // field and CRC all stay those of the encrypted packet.
                System.arraycopy(encryptedRawData, 0, receivePacket, 6, rawData.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setKey(byte[] key) {
        // Stores a copy of the key. A null key throws.
        this.key = key.clone();
    }

}
