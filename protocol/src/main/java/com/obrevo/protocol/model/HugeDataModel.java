package com.obrevo.protocol.model;

/**
 * 需要对端逐包确认的大数据发送状态
 */
public class HugeDataModel {
    private byte funcCode;
    private boolean remoteReceivedSuccess;
    private int dataPackageIndex;
    private int dataSendOffset;

    public HugeDataModel(byte funcCode, boolean remoteReceivedSuccess, int dataPackageIndex, int dataSendOffset) {
        this.funcCode = funcCode;
        this.remoteReceivedSuccess = remoteReceivedSuccess;
        this.dataPackageIndex = dataPackageIndex;
        this.dataSendOffset = dataSendOffset;
    }

    public byte getFuncCode() {
        return funcCode;
    }

    public boolean isRemoteReceivedSuccess() {
        return remoteReceivedSuccess;
    }

    public void setRemoteReceivedSuccess(boolean remoteReceivedSuccess) {
        this.remoteReceivedSuccess = remoteReceivedSuccess;
    }

    public int getDataPackageIndex() {
        return dataPackageIndex;
    }

    public void setDataPackageIndex(int dataPackageIndex) {
        this.dataPackageIndex = dataPackageIndex;
    }

    public int getDataSendOffset() {
        return dataSendOffset;
    }

    public void setDataSendOffset(int dataSendOffset) {
        this.dataSendOffset = dataSendOffset;
    }

    /**
     * 回到初始状态
     */
    public void reset() {
        funcCode = (byte) 0xff;
        remoteReceivedSuccess = true;
        dataPackageIndex = -1;
        dataSendOffset = 0;
    }
}
