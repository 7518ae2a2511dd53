package ru.dorrotec.vzljotmonitor.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds a request file image: a header area of 12-byte records, padded with 0xFF up to its fixed
 * size, then the data area. Each header holds the absolute file offset of its data.
 */
public class AsdvContent 
{
	private final int mDriverType;
	private final int mDriverVersion;
	private final Date mDateFrom;
	private final Date mDateTo;
	
	private ArrayList<AsdvSavedData> mContentItems = new ArrayList<>();
	private boolean mHasDayArchives;
	private boolean mHasHourArchives;

	/**
	 * Int to byte array (4 bytes), least significant byte first
	 */
	private static byte[] getAsdvAddressBytes(int aValue)
	{
		// putInt writes big-endian, and order() set afterwards does not change the written bytes,
		// so reversing gives least significant first. Example: 0x00002F70 becomes 70 2F 00 00.
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(aValue).order(ByteOrder.LITTLE_ENDIAN);
		byte[] arr = b.array();
		Utility.reverse(arr);
		return arr;
	}

	/**
	 * Short to byte array (2 bytes), least significant byte first
	 */
	private static byte[] getAsdvLengthBytes(short aValue)
	{
		// The same byte order as for addresses. Example: 0x0102 becomes 02 01.
		ByteBuffer b = ByteBuffer.allocate(2);
		b.putShort(aValue).order(ByteOrder.LITTLE_ENDIAN);
		byte[] arr = b.array();
		Utility.reverse(arr);
		return arr;
	}

	/**
	 * Constructor
	 */
	public AsdvContent(int aDriverType, int aDriverVersion, Date aDateFrom, Date aDateTo) 
	{
		mDriverType = aDriverType;
		mDriverVersion = aDriverVersion;
		mDateFrom = aDateFrom;
		mDateTo = aDateTo;
	}

	/**
	 * Add item to content
	 */
	public void addContentItem(int aRequestNumber, int aInfoType, byte[] bytes) {
		ArrayList<byte[]> al = new ArrayList<>();
		al.add(bytes);
		addContentItem(aRequestNumber, aInfoType, al);
	}
	/**
	 * Add item to content
	 */
	public void addContentItem(int aRequestNumber, int aInfoType, ArrayList<byte[]> bytes)
	{
		final AsdvSavedData d = new AsdvSavedData();
		d.requestNumber = aRequestNumber;
		d.infoType = aInfoType;
		d.bytes = bytes;

		// Info type 1 marks day archives and 2 marks hour archives. Together they choose the
		// OPTION byte of the task record.
		if( aInfoType == 1 )
		{
			mHasDayArchives = true;
		}
		else if( aInfoType == 2 )
		{
			mHasHourArchives = true;
		}

		mContentItems.add(d);
	}

	/**
	 * Adds task record to archive data
	 * @param aAddr Address offset
	 * @param aOutput Main output stream for depth of 12
	 * @param aDataOutput Data output stream
	 * @param aServiceRecord Flag of service archive
	 */
	private void addTaskRecord(int aAddr, ByteArrayOutputStream aOutput, ByteArrayOutputStream aDataOutput, boolean aServiceRecord) 
	{
		// Header: 4-byte address, six single bytes and a 2-byte CRC, 12 bytes in all. Data: ten
		// bytes plus a 2-byte CRC.
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream(0x0C);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream(0x0A);
		try
		{
			// header
			headerStream.write(getAsdvAddressBytes(aAddr + aDataOutput.size()));

			if( aServiceRecord )
			{
				headerStream.write(0x00); // DRVID
				headerStream.write(0x00); // DRVVERS
				headerStream.write(0x00); // RQTYP
				headerStream.write(0x01); // COMMAND
				headerStream.write(0x02); // INFTYP
				headerStream.write(0x82); // ARCHADR (LENGTH)
			}
			else
			{
				headerStream.write((byte)mDriverType); // DRVID
				headerStream.write((byte)mDriverVersion);  // DRVVERS
				headerStream.write(0xFF); // RQTYP
				headerStream.write(0x03); // COMMAND
				headerStream.write(0x0A); // INFTYP
				headerStream.write(0x00); // ARCHADR (LENGTH)
			}

			byte[] bb = headerStream.toByteArray();
			// The CRC covers the 10 header bytes written so far.
			headerStream.write(Utility.shortToByteArray(Utility.calcCRC(bb)));
			headerStream.writeTo(aOutput);

			// data
			Date d = getAsdvDate(mDateFrom);
			SimpleDateFormat sdf = new SimpleDateFormat("HH");
			int dateFromHours = Integer.parseInt(sdf.format(d));
			sdf = new SimpleDateFormat("yy");
			int dateFromYears = Integer.parseInt(sdf.format(d));
			sdf = new SimpleDateFormat("MM");
			int dateFromMonths = Integer.parseInt(sdf.format(d));
			sdf = new SimpleDateFormat("dd");
			int dateFromDays = Integer.parseInt(sdf.format(d));

			d = mDateTo;
			sdf = new SimpleDateFormat("HH");
			int dateToHours = Integer.parseInt(sdf.format(d));
			sdf = new SimpleDateFormat("yy");
			int dateToYears = Integer.parseInt(sdf.format(d));
			sdf = new SimpleDateFormat("MM");
			int dateToMonths = Integer.parseInt(sdf.format(d));
			sdf = new SimpleDateFormat("dd");
			int dateToDays = Integer.parseInt(sdf.format(d));

			// OPTION is 2 when only hour archives were added, 1 when only day archives were added,
			// and 3 when both or neither were added.
			int arhtype = 0x03;
			if (mHasHourArchives && !mHasDayArchives)
				arhtype = 0x02;
			else if (!mHasHourArchives && mHasDayArchives)
				arhtype = 0x01;

			if( aServiceRecord == true )
			{
				dataStream.write(0x82); // ARCHTYPE
				dataStream.write(arhtype); // OPTION
				dataStream.write(0x00); // STARTHOUR
				dataStream.write(0x00); // STARTDAY
				dataStream.write(0x00); // STARTMONTH
				dataStream.write(0x00); // STARTYEAR
				dataStream.write(0x00); // ENDHOUR
				dataStream.write(0x00); // ENDDAY
				dataStream.write(0x00); // ENDMONTH
				dataStream.write(0x00); // ENDYEAR
			}
			else
			{
				dataStream.write(0x82); // ARCHTYPE
				dataStream.write(arhtype); // OPTION
				dataStream.write(dateFromHours); // STARTHOUR
				dataStream.write(dateFromDays); // STARTDAY
				dataStream.write(dateFromMonths); // STARTMONTH
				dataStream.write(dateFromYears); // STARTYEAR
				dataStream.write(dateToHours); // ENDHOUR
				dataStream.write(dateToDays); // ENDDAY
				dataStream.write(dateToMonths); // ENDMONTH
				dataStream.write(dateToYears); // ENDYEAR
			}

			bb = dataStream.toByteArray();
			dataStream.write(Utility.shortToByteArray(Utility.calcCRC(bb)));
			dataStream.writeTo(aDataOutput);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Subtract 25 hours from the date
	 * @param aSource Source date
	 * @return New date
	 */
	public static Date getAsdvDate(Date aSource)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(aSource);
		c.add(Calendar.HOUR, -25);
		return c.getTime();
	}

	/**
	 * Gets MAV content
	 * @return byte array
	 */
	public byte[] getContent(Boolean bEndflag)
	{

        /* Определяем размер сегмента */
        int mMainSize;
        // Header area: 12 bytes per item, plus 0x24 for the service, separator and task records,
        // plus 12 for the last record. Example: 5 items give 60 + 36 + 12 = 108. Every term is a
        // multiple of 12, so rounding adds nothing here. Otherwise the size is fixed at 12144
        // bytes, which is 1012 records.
        if (bEndflag == true)
        {
            mMainSize = ((12 * mContentItems.size()) + 0x24 + 12);
            if (mMainSize % 12 > 0)
                mMainSize += 12 - mMainSize % 12;
        }
        else
            {
                mMainSize = 12144;
        }

		// count data length
		int dataSize = 0;
		// This is only an initial capacity, and the streams grow past it. The 24 data bytes of the
		// two task records are not counted here.
		for( AsdvSavedData d : mContentItems )
		{
			for( byte[] bs : d.bytes )
			{
				dataSize += (bs.length + 2);   // 2bytes is CRC16
			}
		}

		ByteArrayOutputStream mainStream = new ByteArrayOutputStream(mMainSize + dataSize);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream(dataSize);
		
		// add service record
		addTaskRecord(mMainSize, mainStream, dataStream, true);
		// The separator writes no data, so its address equals the next record's address.
		addSeparatorRecord(mMainSize, mainStream, dataStream);
		addTaskRecord(mMainSize, mainStream, dataStream, false);
		
		for( AsdvSavedData d : mContentItems )
		{
			addRecord(mMainSize, d, mainStream, dataStream);
		}
		
    // add last record
    addLastRecord(mMainSize, mainStream, dataStream);

		// The addresses assume data starts exactly at mMainSize, so the headers must not exceed
		// it.
		while( mainStream.size() < mMainSize )
		{
			mainStream.write(255);
		}

		try 
		{
			dataStream.writeTo(mainStream);
		} 
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}

		return mainStream.toByteArray();
		}
		
	/**
     * Add separator record after first record with fixed data
     * @param aAddr Address offset
     * @param aMainStream Main output stream for depth of 12
     * @param aDataStream Data output stream
     */
    private void addSeparatorRecord(int aAddr, ByteArrayOutputStream aMainStream, ByteArrayOutputStream aDataStream)
	{
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream(0x0C);
		try 
		{
			// header
			headerStream.write(getAsdvAddressBytes(aAddr + aDataStream.size()));
			headerStream.write(0x00); // DRVID
			headerStream.write(0x00); // DRVVERS
			headerStream.write(0x00); // RQTYP
			headerStream.write(0x00); // COMMAND
			headerStream.write(0x00); // INFTYP
			headerStream.write(0x00); // ARCHADR (LENGTH)

			byte[] bb = headerStream.toByteArray();
			headerStream.write(Utility.shortToByteArray(Utility.calcCRC(bb)));
			
			headerStream.writeTo(aMainStream);
		} 
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The closing record has DRVID 0xFF and no data.
	 */
	private void addLastRecord(int aAddr, ByteArrayOutputStream aMainStream, ByteArrayOutputStream aDataStream)
	{
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream(0x0C);
		try 
		{
			// header
			headerStream.write(getAsdvAddressBytes(aAddr + aDataStream.size()));
			headerStream.write(0xFF); // DRVID
			headerStream.write(0x00); // DRVVERS
			headerStream.write(0x00); // RQTYP
			headerStream.write(0x00); // COMMAND
			headerStream.write(0x00); // INFTYP
			headerStream.write(0x00); // ARCHADR (LENGTH)

			byte[] bb = headerStream.toByteArray();
			headerStream.write(Utility.shortToByteArray(Utility.calcCRC(bb)));
			
			headerStream.writeTo(aMainStream);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds data record to archive data
	 * @param aAddr Address offset
	 * @param aData Content item
	 * @param aOutput Main output stream for depth of 12
	 * @param aDataOutput Data output stream 
	 */
	private void addRecord(int aAddr, AsdvSavedData aData, ByteArrayOutputStream aOutput, ByteArrayOutputStream aDataOutput) 
	{
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream(12);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream(10);
		try 
		{
			headerStream.write(getAsdvAddressBytes(aAddr + aDataOutput.size()));
			headerStream.write((byte) mDriverType); // DRVID
			headerStream.write((byte) mDriverVersion); // DRVVERS
			headerStream.write((byte) aData.requestNumber);
			headerStream.write((byte) aData.infoType);
			// LENGTH holds the size of the first array only, though every array in bytes is
			// written.
			headerStream.write(getAsdvLengthBytes((short) aData.bytes.get(0).length));

			byte[] bb = headerStream.toByteArray();
			headerStream.write(Utility.shortToByteArray(Utility.calcCRC(bb)));
			headerStream.writeTo(aOutput);

			// Each CRC covers everything in dataStream so far, not just bs. For a second array it
			// spans the first array, its CRC and the second array.
			for( byte[] bs : aData.bytes )
			{
				dataStream.write(bs);
				bb = dataStream.toByteArray();
				dataStream.write(Utility.shortToByteArray(Utility.calcCRC(bb)));
			}

			dataStream.writeTo(aDataOutput);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}	
	}
	
	/**
	 * One added item: the request number and info type go into its header, and each array in bytes
	 * is written to the data area.
	 */
	private class AsdvSavedData
	{
		public int infoType;
		public int requestNumber;
		public ArrayList<byte[]> bytes = new ArrayList<>();
	}
}
