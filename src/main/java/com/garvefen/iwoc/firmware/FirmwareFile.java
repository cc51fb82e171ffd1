package com.garvefen.iwoc.firmware;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Separates a firmware file into blocks of a fixed size.
 */
public class FirmwareFile {
    private static final String TAG = FirmwareFile.class.getSimpleName();
    private boolean mLoggingOn = true;
    private List<byte[]> mBlockList = new ArrayList<>();
    private int mNumBlocks = 0;
    private int mBlockSize = 0;

    /**
     * Appends chunks of at most blockSize bytes. read() may return fewer bytes than asked, so any
     * block, not only the last, can be short. The list is never cleared, so a second call adds to
     * the first. An IOException is passed on to the caller, with no block counted.
     */
    public void blockFirmwareFile(InputStream inputStream, int blockSize) throws IOException {
        mBlockSize = blockSize;
        // A size of 0 or less resets the size to 0 and leaves the blocks untouched.
        if (outOfBoundsBlockSize(mBlockSize)) {
            mBlockSize = 0;
            return;
        }

        byte[] fileReader = new byte[mBlockSize];
        int numBytesReadThisInputStreamChunk = 0;
        try {
            while ((numBytesReadThisInputStreamChunk = inputStream.read(fileReader)) != -1) {
                // The buffer is reused on each read, so each block must be a copy.
                mBlockList.add(Arrays.copyOfRange(fileReader, 0, numBytesReadThisInputStreamChunk));
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        mNumBlocks = mBlockList.size();
    }

    public byte[] getBlock(int blockNum) {
        // Returns null outside 0 to getNumBlocks()-1.
        return outOfBoundsBlockNum(blockNum) ? null : mBlockList.get(blockNum);
    }

    private boolean outOfBoundsBlockSize(int blockSize) {
        return (blockSize <= 0);  // TODO Still need to check max potential block size.  For now, it's fine.
    }

    private boolean outOfBoundsBlockNum(int blockNum) {
        return (blockNum < 0 || blockNum >= mNumBlocks);
    }

    public int getNumBlocks() {
        return mNumBlocks;
    }

    public int getBlockSize() {
        return mBlockSize;
    }
    public void setBlockSize(int blockSize) {
        mBlockSize = blockSize;
    }

}
