/*
 * Turns a Modbus function code into a new, empty response object of the matching type, ready to
 * have a reply read into it.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilResponse;
import net.wimpi.modbus.msg.WriteMultipleCoilsResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterResponse;

public class ModbusResponseEx extends ModbusResponse{

    /**
     * Codes 1 to 6, 15 and 16 map to the library's standard response classes. 0x41 maps to
     * ReadIndexArchivesResponse, matching the 65 that ReadIndexArchivesRequest sends, and 0x11
     * maps to GetDevNameResponse. Any other code, such as 7, yields an ExceptionResponse.
     */
    public static ModbusResponse createModbusResponse(int functionCode) {
        ModbusResponse response;
        switch (functionCode) {
            case (1):
                response = new ReadCoilsResponse();
                break;
            case (2):
                response = new ReadInputDiscretesResponse();
                break;
            case (3):
                response = new ReadMultipleRegistersResponse();
                break;
            case (4):
                response = new ReadInputRegistersResponse();
                break;
            case (5):
                response = new WriteCoilResponse();
                break;
            case (6):
                response = new WriteSingleRegisterResponse();
                break;
            case (15):
                response = new WriteMultipleCoilsResponse();
                break;
            case (16):
                response = new WriteMultipleRegistersResponse();
                break;
            case (0x41):
                response = new ReadIndexArchivesResponse();
                break;
            case (0x11):
                response = new GetDevNameResponse();
                break;
            default:
                response = new ExceptionResponse();
        }
        return response;
    }

    /**
     * Both overrides are empty, so an instance of this class itself writes and reads no data
     * bytes.
     */
    @Override
    public void writeData(DataOutput dout) throws IOException {

    }

    @Override
    public void readData(DataInput din) throws IOException {

    }
}
