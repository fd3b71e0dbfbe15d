/*
 * A packet is either filled from values, through the constructors or buildPacket, and turned into
 * escaped wire bytes by convertToSend, or read from a stream by retrievePacket, after which
 * compareCS tells whether the received checksum matches one recomputed over seq, cmd and payload.
 * The len field counts seq, cmd, payload and checksum, but not the two markers or escape bytes.
 * Because convertToSend sizes its output from len, every path that sets the payload also resets
 * len. buildPacket draws the sequence number from the shared counter in ApplicationController.
 * retrievePacket expects the stream to be positioned just after the 0x7e start byte, since it
 * reads the sequence byte first.
 */
package com.quasatec.ezblue.packet;

import android.util.Log;

import com.quasatec.ezblue.ApplicationController;
import com.quasatec.ezblue.misc.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds, parses and holds the data of one framed packet: 0x7e, sequence,
 * command, payload, XOR checksum, 0x7d.  The bytes 0x7c, 0x7d and 0x7e are
 * escaped as 0x7c followed by 0x5c, 0x5d or 0x5e.
 */
public class CCSPacket {

    //  Debugging
    private static final boolean D = false;

    /**
     * The count is the payload length plus 3 (seq, cmd and checksum), or 0 for a packet built from
     * a missing or short frame.
     */
    private int len;
    private byte seq;
    private byte cmd;
    private byte[] payload;
    /**
     * This holds the checksum as received or as given; compareCS checks it against a fresh calcCS.
     */
    private byte cs;

    private static final byte NULL_CMD = -1;

    /**
     * Start marker, seq, cmd, checksum and end marker, which is the smallest possible raw frame.
     */
    private final int PACKET_OVERHEAD_BYTES = 5;
    private final int PACKET_HEADER_FOOTER_BYTES = 3;

    private final String TAG = "CCSPacket";

    public CCSPacket() {
        len = 0;
        seq = 0;
        cmd = NULL_CMD;
        cs = 0;
    }

    /**
     * The payload is copied, so later changes to the caller's array do not reach the packet. cs is
     * stored as given, not recomputed, so compareCS can reveal a mismatch. A null payload throws.
     */
    public CCSPacket(byte seq, byte cmd, byte[] payload, byte cs) {
        len = 0;
        setSeq(seq); setCmd(cmd);
        setPayload(new byte[payload.length]);
        Utils.CopyBytes(getPayload(), 0, payload, 0, payload.length);
        this.cs = cs;
        setLen(payload.length+PACKET_HEADER_FOOTER_BYTES);
    }

    public CCSPacket(CCSPacket packet) {
        len = 0;
        setLen(packet.getLen());
        setSeq(packet.getSeq());
        setCmd(packet.getCmd());
        setPayload(new byte[packet.getPayload().length]);
        // The payload array is copied rather than shared; a source with a null payload throws
        // here.
        Utils.CopyBytes(getPayload(), 0, packet.getPayload(), 0, getPayload().length);
        cs = packet.cs;
    }

    public CCSPacket(byte[] packet) {
        len = 0;

        byte[] temp = null;
        if(packet != null) {
            // The frame is expected already unescaped and with its markers. Marker values are not
            // checked, and the checksum byte in the frame is not read.
            if(packet.length >= PACKET_OVERHEAD_BYTES) {
                setSeq(packet[1]);
                setCmd(packet[2]);
                if(packet.length > PACKET_OVERHEAD_BYTES) {
                    temp = new byte[packet.length-PACKET_OVERHEAD_BYTES];
                    Utils.CopyBytes(temp, 0, packet, 3, temp.length);
                    // Raw length minus the two markers; for example, an 8-byte frame gives a
                    // 3-byte payload and len 6.
                    setLen(packet.length-(PACKET_OVERHEAD_BYTES-PACKET_HEADER_FOOTER_BYTES));
                }
                else {
                    setLen(PACKET_HEADER_FOOTER_BYTES);
                }
                setPayload(temp);
                // Because the checksum is recomputed, compareCS succeeds for such a packet unless
                // seq or cmd is changed later.
                cs = calcCS();
                return;
            }
        }
        setCmd(NULL_CMD);
        setSeq((byte) -1);
        setPayload(null);
        setLen(0);
        // A null or too-short frame is marked invalid, and making cs one less than the computed
        // checksum guarantees that compareCS returns false.
        cs = (byte)(calcCS()-1);
    }

    public int getLen() { return len; }
    private void setLen(int len) { this.len = len; }

    public byte getSeq() { return seq; }
    public void setSeq(byte seq) { this.seq = seq; }

    public byte getCmd() { return cmd; }
    public void setCmd(byte cmd) { this.cmd = cmd; }

    public byte[] getPayload() { return payload; }
    private void setPayload(byte[] payload) { this.payload = payload; }

    public CCSPacket buildPacket(byte cmd, byte[] payload) {
        if(payload != null) {
            setLen(payload.length + PACKET_HEADER_FOOTER_BYTES);
            setPayload(new byte[payload.length]);
            Utils.CopyBytes(this.getPayload(), 0, payload, 0, payload.length);
        }
        else {
            setLen(PACKET_HEADER_FOOTER_BYTES);
            setPayload(null);
        }
        // The shared counter is post-incremented and wraps as a byte. Seq and cmd must be set
        // before calcCS reads them.
        setSeq(ApplicationController.seqValue++);
        setCmd(cmd);
        cs = calcCS();

        // The packet reuses and returns itself, so calls can be chained.
        return this;
    }

    public CCSPacket retrievePacket(InputStream response) throws IOException {
        // Reads up to the raw 0x7d and throws EOFException if the stream ends first; the checksum
        // is not verified here.
        removeEscape(response);
        return this;
    }


    private byte calcCS() {
        // Seq, cmd and every payload byte are XORed together; seq 0x01, cmd 0x03 and payload
        // {0x10} give 0x12.
        byte c = (byte)(getSeq()^getCmd());
        if(payload != null)
            for(int i = 0; i < payload.length; ++i)
                c ^= payload[i];
        return c;
    }

    public boolean compareCS() {
        byte c = calcCS();
        return(this.cs == c);
    }

    public byte getCS() { return cs; }

    public byte[] convertToSend() {
        int off = 1;
        int escapes = 0;

        byte seq = getSeq();
        // A first pass counts the bytes that need escaping so the output array is sized exactly,
        // and a second pass writes them. The cmd byte is neither counted nor escaped.
        if(seq == 0x7e || seq == 0x7c || seq == 0x7d) {
            ++escapes;
        }

        byte[] payload = getPayload();
        if(payload != null) {
            for(int i = 0; i < payload.length; ++i) {
                byte b = payload[i];
                if (b == 0x7e || b == 0x7c || b == 0x7d)
                    ++escapes;
            }
        }

        // The checksum is recomputed here and the stored cs is not used. For seq 0x7e, cmd 0x01
        // and payload {0x02}, it is 0x7d, giving the 8 bytes 7e 7c 5e 01 02 7c 5d 7d.
        byte cs = calcCS();
        if(cs == 0x7e || cs == 0x7c || cs == 0x7d) {
            ++escapes;
        }

        // start and end markers plus one extra byte per escape
        byte[] send = new byte[getLen()+2+escapes];
        send[0] = 0x7e;
        switch(getSeq()) {
            case 0x7e:
                send[off++] = 0x7c;
                send[off++] = 0x5e;
                break;
            case 0x7c:
                send[off++] = 0x7c;
                send[off++] = 0x5c;
                break;
            case 0x7d:
                send[off++] = 0x7c;
                send[off++] = 0x5d;
                break;
            default:
                send[off++] = getSeq();
                break;
        }
        send[off++] = getCmd();
        if(payload != null) {
            for (int i = 0; i < payload.length; ++i) {
                switch (payload[i]) {
                    case 0x7e:
                        send[off++] = 0x7c;
                        send[off++] = 0x5e;
                        break;
                    case 0x7c:
                        send[off++] = 0x7c;
                        send[off++] = 0x5c;
                        break;
                    case 0x7d:
                        send[off++] = 0x7c;
                        send[off++] = 0x5d;
                        break;
                    default:
                        send[off++] = payload[i];
                        break;
                }
            }
        }
        switch(cs) {
            case 0x7e:
                send[off++] = 0x7c;
                send[off++] = 0x5e;
                break;
            case 0x7c:
                send[off++] = 0x7c;
                send[off++] = 0x5c;
                break;
            case 0x7d:
                send[off++] = 0x7c;
                send[off++] = 0x5d;
                break;
            default:
                send[off++] = cs;
                break;
        }
        send[off] = 0x7d;

        return send;
    }

    private byte readByte(InputStream bytestream) throws IOException {
        int r = bytestream.read();
        // Without this check, read's -1 would become the byte 0xFF and the unescaping loop would
        // never see the 0x7d end marker.
        if(r < 0)
            throw new EOFException("End of stream inside packet");
        return (byte)r;
    }

    private byte parseByte(InputStream bytestream) throws IOException {
        byte b = readByte(bytestream);
        switch(b) {
            case 0x7c:
                b = readByte(bytestream);
                switch (b) {
                    case 0x5c:
                        return(0x7c);
                    case 0x5d:
                        return(0x7d);
                    case 0x5e:
                        return(0x7e);
                    default:
                        if(D) {
                            Log.e(TAG, "Found unbalanced 0x7c when expecting 0x5c, 0x5d or 0x5e");
                        }
                        // An unexpected byte after 0x7c yields 0x7c, and the byte that was read
                        // after it is consumed and lost.
                        return(0x7c);
                }
            default:
                return(b);
        }
    }

    private void parseHeader(InputStream bytestream) throws IOException {
        setSeq(parseByte(bytestream));
        setCmd(parseByte(bytestream));
    }

    private void removeEscape(InputStream bytestream) throws IOException {
        parseHeader(bytestream);
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        byte b;
        while(true) {
            b = readByte(bytestream);
            // A 0x7d that appears in the data arrives escaped as 7c 5d, so only the real end
            // marker stops the loop.
            if(b == 0x7d)
                break;
            else if(b == 0x7c) {
                b = readByte(bytestream);
                switch(b) {
                    case 0x5c:
                        temp.write(0x7c);
                        break;
                    case 0x5d:
                        temp.write(0x7d);
                        break;
                    case 0x5e:
                        temp.write(0x7e);
                        break;
                    default:
                        if(D) {
                            Log.e(TAG, "Found unbalanced 0x7c when expecting 0x5c, 0x5d or 0x5e");
                        }
                        temp.write(0x7c);
                        break;
                }
            }
            else
                temp.write(b);
        }
        // With an empty body there is no checksum byte, so cs is set one below the computed value
        // to make compareCS fail.
        if(temp.size() == 0) {
            setPayload(new byte[0]);
            cs = (byte)(calcCS()-1);
            setLen(2);
            return;
        }
        byte[] tempb = new byte[temp.size()-1];
        byte[] tempc = temp.toByteArray();
        for(int i = 0; i < temp.size()-1; ++i)
            tempb[i] = tempc[i];
        setPayload(tempb);
        // The last decoded byte is the checksum and the bytes before it are the payload; len adds
        // seq and cmd, so 3 decoded bytes give a 2-byte payload and len 5.
        cs = tempc[temp.size()-1];
        setLen(temp.size()+2);
    }

    public int getFIndex() {
        // these commands carry a 16-bit index at the start of the payload
        if((getCmd() == 3 ||
                getCmd() == 1 ||
                getCmd() == 4 ||
                getCmd() == 6) &&
                payload != null && payload.length >= 2) {
            // The index is read little-endian, so a payload starting 05 01 gives 261. Other
            // commands, or payloads shorter than 2 bytes, give -1, which cannot collide with a
            // valid 0..65535 index.
            return(Utils.Make16(payload, 0));
        }
        else
            return -1;
    }

}
