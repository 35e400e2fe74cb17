/*
 * Fixed byte layout of the frames exchanged with the lock. Frames the phone sends start with FA
 * AF, frames the lock sends start with AB BA, and each ends in an XOR check byte over all earlier
 * bytes.
 */
package com.beltabex.QRMasterBTSDK.bluetooth.lock;

public class BeltabexBleLockConstant {

    //主机发送的数据
    public static class HOST {
        //------数据包标志------
        public static final byte[] HOST_INIT_FLAG = new byte[]{(byte) 0xfa, (byte) 0xaf};
        /**
         * Host frame: 2 flag bytes, package count, package number, payload length, up to 14
         * payload bytes and the check byte, so at most 20 bytes.
         */
        public static final int INIT_FLAG_LEN = 2;

        //------数据包信息------
        public static final int PACKAGE_COUNT_INDEX = 2;//数据包总数
        public static final int PACKAGE_NO_INDEX = 3;//当前数据包的索引
        public static final int DATA_LENGTH_INDEX = 4;//有效数据长度
        public static final int DATA_START_INDEX_IN_PACKAGE = 5;//有效数据的开始位置
        public static final int DATA_MAX_LENGTH = 14;//有效数据长度
        /**
         * 6 = 2 flag bytes + 3 header bytes + 1 check byte.
         */
        public static final int DATA_MIN_LENGTH = 6;//封包固定长度（不含有效数据，含校验）
    }

    /**
     * 门锁返回的数据
     */
    public static class BLE {
        //------数据包标志------
        public static final byte[] BLE_INIT_FLAG = new byte[]{(byte) 0xab, (byte) 0xba};

        //------数据包信息------
        public static final int PACKAGE_COUNT_INDEX = 2;//数据包总数
        public static final int PACKAGE_NO_INDEX = 3;//数据包索引
        public static final int PACKAGE_TYPE_INDEX = 4;//数据包类型
        public static final int DATA_LENGTH_INDEX = 5;//数据长度
        public static final int DATA_START_INDEX_IN_PACKAGE = 6;//有效数据的开始位置
        public static final int DATA_MAX_LENGTH = 13;//有效数据长度
        /**
         * A lock frame adds a type byte at index 4, so its header is one byte longer and its
         * payload limit one smaller: 7 + 13 = 20 bytes at most.
         */
        public static final int DATA_MIN_LENGTH = 7;//指令包最小长度

        public static class PACKAGE_TYPE {
            public static final byte COMMAND_TYPE = (byte) 0xa0;//指令包
            public static final byte RECORD_TYPE = (byte) 0xb2;//记录包
        }

        /**
         * Offsets inside the payload, counted from DATA_START_INDEX_IN_PACKAGE; in a command frame
         * the type byte sits at index 6, status at 7, battery at 8 and error code at 9.
         */
        public static class COMMAND_DATA {
            public static final byte COMMAND_TYPE_INDEX_IN_COMMAND_DATA = 0;//该位置字节是命令类型字节
            public static final byte COMMAND_STATUS_INDEX_IN_COMMAND_DATA = 1;//该位置字节是命令执行后的状态
            public static final byte COMMAND_STATUS_INDEX_IN_RECORD_DATA = 0;//QRA返回值
            public static final byte COMMAND_BATTERY_INDEX_IN_COMMAND_DATA = 2;//该位置字节是设备电量信息
            public static final byte COMMAND_ERROR_CODE_INDEX_IN_COMMAND_DATA = 3;//该位置字节是设备的错误信息

            public static class COMMAND_TYPE {
                public static final byte COMMAND_OPERA_STATUS = (byte) 0xb1;//操作状态的命令码
                public static final byte COMMAND_GETTER_RECORD_STATUS = (byte) 0xb2;//命令请求QRA命令执行返回的命令码
                public static final byte COMMAND_HOST_ERROR = (byte) 0xba;//主机数据错误类型的命令码
            }

            /**
             * The status byte carries two nibbles: the low one is compared with the success and
             * fail values, and the high one with the door values.
             */
            public static class COMMAND_STATUS {
                public static final byte COMMAND_OPERA_SUCCESS = (byte) 0x0e;//操作成功（命令、记录包通用）
                public static final byte COMMAND_OPERA_FAIL = (byte) 0x0f;//操作失败（命令、记录包通用）
                public static final byte COMMAND_DOOR_OPEN = (byte) 0x80;//门开
                public static final byte COMMAND_DOOR_CLOSE = (byte) 0x40;//门关
            }
        }

    }

}
