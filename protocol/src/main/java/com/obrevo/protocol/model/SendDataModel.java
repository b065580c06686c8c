package com.obrevo.protocol.model;

/**
 * 待发送的一条数据
 */
public class SendDataModel {
    private final byte funcCode;
    private final boolean isResponseConfirmPacket;
    private final boolean isNeedResponseConfirm;
    private final byte[] sendArray;

    public SendDataModel(byte funcCode, boolean isResponseConfirmPacket, boolean isNeedResponseConfirm, byte[] sendArray) {
        this.funcCode = funcCode;
        this.isResponseConfirmPacket = isResponseConfirmPacket;
        this.isNeedResponseConfirm = isNeedResponseConfirm;
        this.sendArray = sendArray;
    }

    public byte getFuncCode() {
        return funcCode;
    }

    public boolean isResponseConfirmPacket() {
        return isResponseConfirmPacket;
    }

    public boolean isNeedResponseConfirm() {
        return isNeedResponseConfirm;
    }

    public byte[] getSendArray() {
        return sendArray;
    }
}
