/*
 * Checks the byte-level rules of the lock and card-reader links with no device present. It covers
 * how a card is cut into framed packets, how lock replies are read or refused, how card-reader
 * replies are checked, and how MAC text is normalised. Every checksum byte is made with the same
 * XOR sum that the code under test checks.
 */
package com.beltabex.QRMasterBTSDK.bluetooth;

import static lockdevice.BleLockStub.lockFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockHostDataUtils;
import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockLockDataUtils;
import com.beltabex.QRMasterBTSDK.bluetooth.send.send.BeltabexSendCardDataUtils;
import com.beltabex.QRMasterBTSDK.bluetooth.send.send.BeltabexSendCardLockCode;
import com.beltabex.QRMasterBTSDK.bluetooth.transform.OpenBleLockTransformer;
import com.beltabex.QRMasterBTSDK.utils.MacAddrUtils;

import java.util.Arrays;

import org.junit.Test;

public class LockProtocolTest {

    @Test
    public void cardIsCutIntoFramesOfFourteenDataBytes() {
        byte[] card = new byte[30];
        for (int i = 0; i < card.length; i++) {
            card[i] = (byte) (i + 1);
        }
        byte[][] frames = BeltabexBleLockHostDataUtils.coverDataToDataPackages(card);

        // 30 bytes at 14 per frame give data lengths of 14, 14 and 2, so there are three frames.
        assertEquals(3, frames.length);
        int[] lengths = {14, 14, 2};
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            // Six bytes wrap the data: the header 0xfa 0xaf, a byte equal to 3 (the frame count
            // here), the 1-based index, the data length, and a final XOR over all the bytes before
            // it.
            assertEquals(lengths[i] + 6, frame.length);
            assertEquals((byte) 0xfa, frame[0]);
            assertEquals((byte) 0xaf, frame[1]);
            assertEquals(3, frame[2]);
            assertEquals(i + 1, frame[3]);
            assertEquals(lengths[i], frame[4]);
            assertArrayEquals(Arrays.copyOfRange(card, i * 14, i * 14 + lengths[i]), Arrays.copyOfRange(frame, 5, 5 + lengths[i]));
            assertEquals(CrcUtils.calculateXorSum(frame, frame.length - 1), frame[frame.length - 1]);
        }
    }

    @Test
    public void lockRepliesAreReadForSuccessAndFailure() {
        OpenBleLockTransformer success = new OpenBleLockTransformer();
        // The frame built from 0x8e and 85 reads as matching, finished, successful and open, with
        // battery 85.
        byte[] open = lockFrame(0x8e, 85, 0);
        assertTrue(success.isDataMatch(open));
        success.wrapResult(open);
        assertTrue(success.isFinished(open));
        assertTrue(success.resultWrapResult().isSuccess);
        assertTrue(success.resultWrapResult().isOpen);
        assertEquals(85, success.resultWrapResult().battery);

        OpenBleLockTransformer failure = new OpenBleLockTransformer();
        // Built with 0x0f and 6 as its last argument, the reply is a failure whose lock error
        // state is 6.
        byte[] refused = lockFrame(0x0f, 0, 6);
        failure.wrapResult(refused);
        assertFalse(failure.resultWrapResult().isSuccess);
        assertEquals(6, failure.resultWrapResult().lockErrorState);
    }

    @Test
    public void lockReplyWithBadFlagOrXorIsRefused() {
        byte[] badFlag = lockFrame(0x8e, 85, 0);
        badFlag[0] = (byte) 0xfa;
        // The XOR is recomputed after the first byte changes, so the refusal rests on the flag
        // byte alone.
        badFlag[badFlag.length - 1] = CrcUtils.calculateXorSum(badFlag, badFlag.length - 1);
        assertFalse(BeltabexBleLockLockDataUtils.checkDataMatch(badFlag));

        byte[] badXor = lockFrame(0x8e, 85, 0);
        badXor[badXor.length - 1] ^= 1;
        assertFalse(BeltabexBleLockLockDataUtils.checkDataMatch(badXor));
    }

    @Test
    public void cardReaderRepliesAreChecked() {
        // Bytes 0 to 5, then their XOR at index 6, then a 0x0d 0x0a tail.
        byte[] good = {(byte) 0xbb, (byte) 0xdd, (byte) 0xbb, 0x0e, 0x01, 0x02, 0, 0x0d, 0x0a};
        good[6] = CrcUtils.calculateXorSum(good, 6);
        assertTrue(BeltabexSendCardDataUtils.checkDataMatch(good));
        assertTrue(BeltabexSendCardDataUtils.isSuccess(good));
        assertEquals(BeltabexSendCardLockCode.SUCCESS, BeltabexSendCardDataUtils.getOperateTypeCode(good));
        assertFalse(BeltabexSendCardDataUtils.isPackageDataFormatError(good));

        byte[] badXor = good.clone();
        badXor[6] ^= 1;
        assertFalse(BeltabexSendCardDataUtils.checkDataMatch(badXor));
        // a reply cut short asks for a resend
        assertFalse(BeltabexSendCardDataUtils.checkDataMatch(Arrays.copyOf(good, 5)));

        byte[] dataError = good.clone();
        // Changing only the third byte to 0x55 is enough to make the reply count as a data format
        // error.
        dataError[2] = 0x55;
        assertTrue(BeltabexSendCardDataUtils.isPackageDataFormatError(dataError));
    }

    @Test
    public void macIsWrappedFromEitherForm() {
        // Twelve hex digits, with or without colons, come back upper case and colon-separated; six
        // digits give an empty string.
        assertEquals("A1:B2:C3:D4:E5:F6", MacAddrUtils.wrap2Mac("a1:b2:c3:d4:e5:f6"));
        assertEquals("A1:B2:C3:D4:E5:F6", MacAddrUtils.wrap2Mac("a1b2c3d4e5f6"));
        assertEquals("", MacAddrUtils.wrap2Mac("a1b2c3"));
    }
}
