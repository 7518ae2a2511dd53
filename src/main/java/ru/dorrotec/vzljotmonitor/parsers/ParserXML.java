/*
 * SAX handler that turns a project XML description into a tree of entries for display and Modbus
 * polling. startElement builds an MBGroup, MBRegister, MBRegisterGroup, MBVersion, MBAsdv or
 * MBArchive for each such element, wraps it in a HashMap entry with keys such as fieldtype, id and
 * topgroupid, and files it in one of three places: the innermost open group, the open asdv, or
 * mResultGroups for top-level groups. The group stack, mCurrentArchive and mCurrentAsdv carry the
 * nesting between calls, and endElement pops or clears them. Archive settings arrive as element
 * text through characters, steered by the b* flags. Every built object is also stored in
 * mAllObjects at the index that is its id.
 */
package ru.dorrotec.vzljotmonitor.parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.modbus.MBAsdv;
import ru.dorrotec.vzljotmonitor.modbus.MBGroup;
import ru.dorrotec.vzljotmonitor.modbus.MBRegister;
import ru.dorrotec.vzljotmonitor.modbus.MBRegisterGroup;
import ru.dorrotec.vzljotmonitor.modbus.MBVersion;
import ru.dorrotec.vzljotmonitor.modbus.ModbusRegisters;

/**
 * State is not reset in startDocument, so one instance parses one document; reusing it appends to
 * the same lists and keeps the id counter running.
 */
public class ParserXML extends DefaultHandler {
	//TAGS
	private boolean bArchName = false;
	/**
	 * Each b* flag is true only between the start and end tags of the archive setting of the same
	 * name, and characters reads text into mCurrentArchive only while a flag is set.
	 */
	private boolean bArchType = false;
	private boolean bTimeInc = false;
	private boolean bCustomTimeInc = false;
	private boolean bArchNum = false;
	private boolean bArchMaxRecordCount = false;
	private boolean bRecType = false;
	/**
	 * Bytes summed for the current RecType text across characters calls; it is zeroed at RecType
	 * start and at RecType end.
	 */
	private int recTypeBytesTotal = 0;
	/**
	 * Entry for the open field element; at field end it is added to mCurrentArchiveFields and set
	 * back to null.
	 */
	private HashMap<String, Object> hmArchiveField;
	private MBArchive mCurrentArchive;
	private MBAsdv mCurrentAsdv;
	/**
	 * Holds entries for top-level groups only; nested groups and items hang off each MBGroup's
	 * content list.
	 */
	private ArrayList<HashMap<String, Object>> mResultGroups = new ArrayList<HashMap<String, Object>>();
	/**
	 * Open groups, with the outermost at the bottom; a group is pushed at its start tag and popped
	 * at its end tag.
	 */
	private Stack<MBGroup> mCurrentGroups = new Stack<MBGroup>();
	/**
	 * Index i holds the object whose id is i.
	 */
	private ArrayList<Object> mAllObjects = new ArrayList<Object>();
	/**
	 * Last fieldtype code assigned; startElement sets it and characters overwrites it with an
	 * archive's ArchType.
	 */
	private int iFieldType;
	private byte[] aByteArray = null;

	//Собираем все объекты для быстрого доступа к ним через id
	public ArrayList<Object> getAllObjects(){
		// Returns the live list, indexed by id.
		return mAllObjects;
	}
	private String projectCaption = null;
	public void SetProjectCaption(String caption){
		projectCaption = caption;
	}
	public String GetProjectCaption(){
		return projectCaption;
	}
	private String projectVersion = null;
	public void SetProjectVersion(String version){
		projectVersion = version;
	}
	public String GetProjectVersion(){
		return projectVersion;
	}

	/**
	 * Returns null when there is no top-level group or the innermost group has no content yet. The
	 * middle check looks at the last top-level entry, which always holds fieldtype, object and id,
	 * so it passes once any group has started.
	 */
	private HashMap<String, Object> getCurrentHm(){
		if (!mResultGroups.isEmpty()){
			if (!mResultGroups.get(mResultGroups.size()-1).isEmpty()){
				ArrayList<HashMap<String, Object>> contents = currentGroup().getContent();
				if (!contents.isEmpty())
					return contents.get(contents.size()-1);
				else
					return null;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * The outermost open group; its id becomes topgroupid for every entry below it.
	 */
	private MBGroup currentTopGroup(){
		if (!mCurrentGroups.isEmpty()){
			return mCurrentGroups.firstElement();
		}
		return null;
	}
	
	/**
	 * The innermost open group, which receives new content.
	 */
	private MBGroup currentGroup(){
		if (!mCurrentGroups.empty()){
			return mCurrentGroups.lastElement();
		}
		return null;
	}
	
	/**
	 * Appends obj and returns its index, so ids start at 0 and rise by one per call in document
	 * order; null is allowed and still uses up an id.
	 */
	private int getNewId(final Object obj){
		mAllObjects.add(obj);		
		return mAllObjects.size()-1;
	}
	
	public ArrayList<HashMap<String, Object>> getResultGroups(){
		return mResultGroups;
	}

	private class ProjectException extends SAXException {
		public ProjectException(String err) {
			super(err);
		}
	}

	/**
	 * Matches on localName only, which a SAX parser fills in when namespace processing is on.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
			throws SAXException {

		// An exception while handling an element, such as a missing numeric attribute or no open
		// group, is logged by the catch at the end. The rest of that element is then skipped,
		// entries already added stay, and parsing continues.
		try{

			if (localName.equals("project")){
				String s = attrs.getValue("caption");
				if(s != null)
					SetProjectCaption(s);

				// The version is taken when the project starts, so the versionNotLess check on
				// later registers compares against it.
				SetProjectVersion(ModbusRegisters.getVersion());
			}else if(localName.equals("group")){
				HashMap<String, Object> hsItem;
				MBGroup newGroup = new MBGroup();
				newGroup.setID(getNewId(newGroup));
				String s = attrs.getValue("caption");
				newGroup.setGroupName(s);
				s = attrs.getValue("read_on_connect");
				if( s != null)
					newGroup.setReadOnConnect(Boolean.parseBoolean(s));
				else
					newGroup.setReadOnConnect(false);
				s = attrs.getValue("read_on_page_select");
				if(s != null)
					newGroup.setReadOnPageSelect(Boolean.parseBoolean(s));
				else
					newGroup.setReadOnPageSelect(false);
				s = attrs.getValue("distributedread");
				if(s != null)
					newGroup.setDistributed(Boolean.parseBoolean(s));
				s = attrs.getValue("dimension");
				if(s != null)
					newGroup.setDimension(s);
				s = attrs.getValue("keyToHideGroup");
				if(s != null)
					newGroup.SetKeyToHideGroup(s);

				// fieldtype 0 marks a group entry.
				hsItem = new HashMap<String, Object>();
				hsItem.put("fieldtype", 0);
				hsItem.put("object",newGroup);
				hsItem.put("id", newGroup.getID());
				// With no open group this is a top-level group: it goes to mResultGroups without a
				// topgroupid. Otherwise it joins the parent group's content.
				if (currentTopGroup() == null){
					mResultGroups.add(hsItem);
				}
				else {
					currentGroup().getContent().add(hsItem);
					hsItem.put("topgroupid", currentTopGroup().getID());
				}
				// Pushed only after filing, so currentGroup above still returned the parent.
				mCurrentGroups.push(newGroup);
			}else if(localName.equals("registerGroup")){

				MBRegisterGroup newRegGroup = new MBRegisterGroup();
				newRegGroup.SetID(getNewId(newRegGroup));

				int groupAddress;
				String s = attrs.getValue("address");
				if(s != null){
					groupAddress = Integer.parseInt(s);
					newRegGroup.address = groupAddress;
				}
				s = attrs.getValue("caption");
				if(s != null)
					newRegGroup.caption = s;
				int regCount;
				s = attrs.getValue("regCount");
				if(s != null){
					regCount = Integer.parseInt(s);
					newRegGroup.regCount = regCount;
				}
				// fieldtype 30 marks a register group; topgroupid and parentgroupid need an open
				// group.
				iFieldType = 30;
				HashMap<String, Object> hsItem = new HashMap<String, Object>();
				hsItem.put("topgroupid", currentTopGroup().getID());
				hsItem.put("object",newRegGroup);
				hsItem.put("fieldtype", iFieldType);
				hsItem.put("id", newRegGroup.GetID());
				hsItem.put("parentgroupid", currentGroup().getID());
				// Inside an asdv element the entry goes to the asdv's simpleItems and
				// requestNumber must be present; otherwise the entry joins the current group.
				if (mCurrentAsdv!= null){
					hsItem.put("requestNumber", Integer.parseInt(attrs.getValue("requestNumber")));
					mCurrentAsdv.simpleItems.add(hsItem);
				}else{
					currentGroup().getContent().add(hsItem);
				}
			}

			// Not chained to the else-if above, so this check runs on every element; hourArchive
			// and dayArchive expect an open asdv.
			if(localName.equals("hourArchive")){
				int archnum = Integer.parseInt(attrs.getValue("archnum"));
				mCurrentAsdv.hourArchives.add(archnum);
			}

			if(localName.equals("dayArchive")){
				int archnum = Integer.parseInt(attrs.getValue("archnum"));
				mCurrentAsdv.dayArchives.add(archnum);
			}

			if (localName.equals("register")){
				HashMap<String, Object> hsItem;
				MBRegister newReg = new MBRegister();
				newReg.SetID(getNewId(newReg));
				newReg.SetRegState(1);
				String s = attrs.getValue("caption");
				if(s != null)
					newReg.SetRegName(s);
				int regAddress = 0;
				s = attrs.getValue("address");
				if(s != null){
					regAddress = Integer.parseInt(s);
					newReg.SetRegAddress(regAddress);
				}
				s = attrs.getValue("write");
				if(s != null)
					newReg.SetRegWriteHandler(s);
				s = attrs.getValue("read");
				if(s != null)
					newReg.SetRegReadHandler(s);
				s = attrs.getValue("data_type");
				if(s != null)
					newReg.SetDataType(Integer.parseInt(s));
				s = attrs.getValue("readOnly");
				if(s != null)
					newReg.SetReadOnly(Boolean.parseBoolean(s));
				s = attrs.getValue("bitToShow");
				if(s != null)
					newReg.SetBitToShow(Integer.parseInt(s));
				s = attrs.getValue("bitsToShowWord");
				if(s != null)
					newReg.SetbitsToShowWord(s);
				s = attrs.getValue("bitMask");
				if(s != null)
					newReg.SetBitMask(Integer.parseInt(s));
				s = attrs.getValue("singleBit");
				if(s != null)
					newReg.SetSingleBit(Boolean.parseBoolean(s));
				s = attrs.getValue("dimension");
				if(s != null)
					newReg.setDimension(s);
				s = attrs.getValue("string_list");
				if(s != null)
					newReg.SetStringForBit(s);
				s = attrs.getValue("keyToHide");
				if(s != null)
					newReg.SetKeyToHide(s);
				s = attrs.getValue("address2");
				if(s != null)
					newReg.SetRegAddress2(Integer.parseInt(s));

				// data_format defaults to 0 and decides which extra attributes the switch below
				// reads.
				int dataFormat = 0;
				s = attrs.getValue("data_format");
				if(s != null)
					dataFormat = Integer.parseInt(s);
				newReg.SetDataFormat(dataFormat);
				s = attrs.getValue("hint");
				if(s != null)
					newReg.SetValueHint(s);
				s = attrs.getValue("formulaIndexes");
				if(s != null)
					newReg.SetFormulaIndexes(s);

				// Formats 4, 16 and 17 load string_list and string_list2 item by item; format 3
				// loads user_format; other formats add nothing.
				switch(dataFormat){
					// list formats
					case 4:
					case 16:
					case 17:
						s = attrs.getValue("string_list");
						if(s != null){
							// The split drops trailing empty items, so "off;on;" gives two
							// strings, "off" and "on".
							String [] srr = Pattern.compile(";").split(s);
							for(int pi = 0; pi < srr.length; pi++)
								newReg.setString(srr[pi]);
						}
						s = attrs.getValue("string_list2");
						if(s != null){
							String [] srr = Pattern.compile(";").split(s);
							for(int pi = 0; pi < srr.length; pi++)
								newReg.setString2(srr[pi]);
						}
						break;

					// user format
					case 3:
						s = attrs.getValue("user_format");
						if(s != null)
							newReg.setFormat(s);
						break;

					default:
						break;
				}
				s = attrs.getValue("hasFloat");
				if((s != null) && (Boolean.parseBoolean(s))){
					newReg.setHasFloat(true);
					// When hasFloat is true, addressFloat must be present; otherwise parsing it
					// throws and the register is not filed.
					s = attrs.getValue("addressFloat");
					newReg.SetRegAddressFloat(Integer.parseInt(s));

					s = attrs.getValue("hasOptionAddressRegs");
					if((s != null) && (Boolean.parseBoolean(s))){
						newReg.SetHasOptionAddressRegs(true);
						s = attrs.getValue("address2");
						if(s != null)
							newReg.SetRegAddress2(Integer.parseInt(s));
						s = attrs.getValue("addressFloat2");
						if(s != null)
							newReg.SetRegAddressFloat2(Integer.parseInt(s));
					}
				}else{
					newReg.setHasFloat(false);
					s = attrs.getValue("data_type");
					if(s != null)
						newReg.SetDataType(Integer.parseInt(s));
				}
				s = attrs.getValue("regCountForRead");
				if(s != null)
					newReg.SetRegCountForRead(Integer.parseInt(s));
				s = attrs.getValue("hasSecondLongPart");
				if(s != null)
					newReg.SetIsHasSecondLongPart(Boolean.parseBoolean(s));
				s = attrs.getValue("hasSecondFloatPart");
				if(s != null)
					newReg.SetIsHasSecondFloatPart(Boolean.parseBoolean(s));
				// Project captions map to a type number, and only type 0 compares versions; every
				// other caption leaves the register unflagged.
				s = attrs.getValue("versionNotLess");
				if(s != null){
					int projectType = -1;
					switch (GetProjectCaption()){
						case "\u0422\u0421\u0420\u0412-024\u041c":
							projectType = 4;
							break;
						case "\u0422\u0421\u0420\u0412-025":
							projectType = 1;
							break;
						case "\u0422\u0421\u0420\u0412-026\u041c":
							projectType = 5;
							break;
						case "\u0422\u0421\u0420\u0412-034":
							projectType = 0;
							break;
						case "\u0422\u0421\u0420\u0412-042":
							projectType = 6;
							break;
						case "\u041b\u0430\u0439\u0442 \u041c":
							projectType = 3;
							break;
						case "\u041b\u0430\u0439\u0442 \u041c RTC":
							projectType = 2;
							break;
					}
					switch (projectType){
						case 0:
							// Takes the text after "01.03." in the project version. For "01.03.12"
							// the version is 12, so versionNotLess="15" gives 12 < 15 and
							// SetValueWasSetInParser(true) is called.
							int version = (Integer.parseInt(GetProjectVersion().split("01.03.")[1].trim())) ;
							int info = (Integer.parseInt(s));
							if(version < info){
								newReg.SetValueWasSetInParser(true); 
							}
							break;
					}

				}
				
				// fieldtype 1 marks a register; it is placed by the same asdv-or-group rule as
				// register groups.
				hsItem = new HashMap<String, Object>();
				iFieldType = 1;
				hsItem.put("topgroupid", currentTopGroup().getID());
				hsItem.put("object",newReg);
				hsItem.put("fieldtype", iFieldType);
				hsItem.put("id", newReg.GetID());
				hsItem.put("parentgroupid", currentGroup().getID());
				if (mCurrentAsdv!= null){
					hsItem.put("requestNumber", Integer.parseInt(attrs.getValue("requestNumber")));
					mCurrentAsdv.simpleItems.add(hsItem);
				}else{
					currentGroup().getContent().add(hsItem);
				}
				

			}else if (localName.equals("archive")){

				// mCurrentArchive stays set until the archive end tag, so the setting tags, fields
				// and RecType that follow can fill it.
				mCurrentArchive = new MBArchive();
				mCurrentArchive.SetID(getNewId(mCurrentArchive));
				mCurrentArchive.SetArchReadState(1);
				mCurrentArchive.SetArchSaveState("not saved");
				HashMap<String, Object> hsItem = new HashMap<String, Object>();
				hsItem.put("archstate", "refresh");
				hsItem.put("archdataarray", aByteArray);
				hsItem.put("topgroupid", currentTopGroup().getID());
				hsItem.put("object",mCurrentArchive);
				hsItem.put("id", mCurrentArchive.GetID());
				currentGroup().getContent().add(hsItem);

			}else if(localName.equals("asdv")){
				// While this is set, register, registerGroup and version entries go to this asdv
				// instead of the group, and hourArchive and dayArchive add archive numbers to it.
				mCurrentAsdv = new MBAsdv();
				mCurrentAsdv.id = this.getNewId(mCurrentAsdv);
				// driverType and driverVersion are required; if either is missing the asdv entry
				// is not filed.
				mCurrentAsdv.driverType = Integer.parseInt(attrs.getValue("driverType"));
				mCurrentAsdv.driverVersion = Integer.parseInt(attrs.getValue("driverVersion"));

				HashMap<String, Object> hsItem = new HashMap<String, Object>();
				hsItem.put("object", mCurrentAsdv);
				hsItem.put("topgroupid", currentTopGroup().getID());
				hsItem.put("id", mCurrentAsdv.id);
				hsItem.put("fieldtype", 32);
				currentGroup().getContent().add(hsItem);

			}else if(localName.equals("ArchName")){
				bArchName = true;
			}else if(localName.equals("ArchType")){
				bArchType = true;
			}else if(localName.equals("TimeInc")){
				bTimeInc = true;
			}else if(localName.equals("CustomTimeInc")){
				bCustomTimeInc = true;
			}else if(localName.equals("ArchNum")){
				bArchNum = true;
			}else if(localName.equals("MaxRecordCount")){
				bArchMaxRecordCount = true;
			}else if(localName.equals("RecType")){
				recTypeBytesTotal = 0;
				bRecType = true;
			}else if(localName.equals("fields")){
				// A fresh list for each fields element; a field's index is its position in this
				// list.
				mCurrentArchiveFields = new ArrayList<HashMap<String, Object>>();
			}else if(localName.equals("field")){
				hmArchiveField = new HashMap<String, Object>();
				hmArchiveField.put("fieldenabled", true);
				hmArchiveField.put("fieldchecked", true);
				// A field is not an object, so null holds its slot in mAllObjects and ids stay
				// equal to indexes.
				hmArchiveField.put("archfieldid", getNewId(null));
				String s = attrs.getValue("caption");
				hmArchiveField.put("archfieldcaption", s);
				s = attrs.getValue("number_of_bytes");
				int number_of_bytes = Integer.parseInt(s);
				hmArchiveField.put("archfieldnumberofbytes", number_of_bytes);
				int field_type = Integer.parseInt(attrs.getValue("type"));
				hmArchiveField.put("archfieldtype", field_type);
				// This is the list size before the add at field end, so the first field gets 0 and
				// the second gets 1.
				hmArchiveField.put("archfieldindex", mCurrentArchiveFields.size());
				int field_format = Integer.parseInt(attrs.getValue("format"));
				hmArchiveField.put("archfieldformat", field_format);
				s = attrs.getValue("handler");
				hmArchiveField.put("archfieldhandler", s);

				// Format 4 stores string_list as an ArrayList under archfieldlist; format 3 stores
				// user_format under archfielduser.
				switch(field_format){
					// list format
					case 4:
						s = attrs.getValue("string_list");
						if(s != null){
							ArrayList <String> hmList = new ArrayList<String>();
							String [] srr = Pattern.compile(";").split(s);
							for(int pi = 0; pi < srr.length; pi++)
								hmList.add(srr[pi]);
							hmArchiveField.put("archfieldlist", hmList);
						}
						break;
					// user format
					case 3: 
						s = attrs.getValue("user_format");
						hmArchiveField.put("archfielduser", s);
						break;
					default:break;
				}
				// hidden is always present: it is true only for the text "true" in any letter
				// case, and false otherwise.
				s = attrs.getValue("hidden");
				if((s != null) && Boolean.parseBoolean(s))
					hmArchiveField.put("hidden", true);
				else
					hmArchiveField.put("hidden", false);
			}else if(localName.equals("version")){
				// fieldtype 2 marks a version entry.
				MBVersion newVer = new MBVersion();
				newVer.setID(getNewId(newVer));
				iFieldType = 2;
				HashMap<String, Object> hsItem = new HashMap<String, Object>();
				hsItem.put("topgroupid", currentTopGroup().getID());
				hsItem.put("fieldtype", iFieldType);
				hsItem.put("object", newVer);
				hsItem.put("id", newVer.getID());
				if (mCurrentAsdv!= null){
					hsItem.put("requestNumber",Integer.parseInt(attrs.getValue("requestNumber")));
					mCurrentAsdv.simpleItems.add(hsItem);
				}else{
					currentGroup().getContent().add(hsItem);
				}
			}
		} catch(Exception ve) {
			 Log.e("ERROR", "Error: " + ve);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

        // Popping puts the parent back on top, so later siblings file under it.
        if(localName.equals("group")){
        	mCurrentGroups.pop();
        }else if(localName.equals("fields")){
        	// Hands the field list to the archive once all of its field elements have closed.
        	mCurrentArchive.SetArchFields(mCurrentArchiveFields);
        }else if(((mCurrentArchive != null)) && localName.equals("archive")){
        	
        	ArrayList<HashMap<String, Object>> mFields = mCurrentArchive.GetArchFields();
        	for(HashMap<String, Object> field : mFields){
        		
        		int hmArchFieldNumberOfBytes = ((Integer) field.get("archfieldnumberofbytes")).intValue();
        	}
        	
        	int getTotalArchBytes = mCurrentArchive.GetArchTotalBytes();
			
        	mCurrentArchive = null;
        }else if(((mCurrentAsdv != null)) && localName.equals("asdv")){
        	// Later registers, register groups and versions file into the current group again.
        	mCurrentAsdv = null;
		}else if(bArchName && localName.equals("ArchName")){
			bArchName = false;
		}else if(bArchType && localName.equals("ArchType")){
			bArchType = false;
		}else if(bTimeInc && localName.equals("TimeInc")){
			bTimeInc = false;
		}else if(bCustomTimeInc && localName.equals("CustomTimeInc")){
			bCustomTimeInc = false;
		}else if(bArchNum && localName.equals("ArchNum")){
			bArchNum = false;
		}else if(bArchMaxRecordCount && localName.equals("MaxRecordCount")){
			bArchMaxRecordCount = false;
		}else if(bRecType && localName.equals("RecType")){
			recTypeBytesTotal = 0;
			bRecType = false;
		}else if((hmArchiveField != null) && localName.equals("field")){
			mCurrentArchiveFields.add(hmArchiveField);
			hmArchiveField = null;
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
        // Flags are set only between their own tags, so text and whitespace between other tags is
        // ignored here.
        if(bArchName){
			mCurrentArchive.SetArchName(new String(ch, start, length));
        }
		
        if(bArchType){
			mCurrentArchive.setArchType(Integer.valueOf(new String(ch, start, length)));
			iFieldType = mCurrentArchive.getArchType();
			// Сделать отдельное поле!!!
			if(iFieldType == 22){
				mCurrentArchive.SetArchFirst(0);
				mCurrentArchive.SetArchCount(1);
			}
			if(iFieldType == 21){
				Date dnow = Calendar.getInstance().getTime();
				mCurrentArchive.setArchDateFrom(dnow);
				mCurrentArchive.setArchDateTo(dnow);
				mCurrentArchive.setArchTimeFrom(dnow);
				mCurrentArchive.setArchTimeTo(dnow);
			}
			// The archive's entry gets its fieldtype only here, from the ArchType text.
			// getCurrentHm returns the last entry in the content of the innermost open group.
			getCurrentHm().put("fieldtype", iFieldType);
		}
		
        if(bTimeInc){
        	mCurrentArchive.setTimeInc(Integer.valueOf(new String(ch, start, length)));
		}
		
        if(bCustomTimeInc){
        	mCurrentArchive.setCustomTimeInc(Integer.valueOf(new String(ch, start, length)));
		}
		
        if(bArchNum){
			mCurrentArchive.SetArchNum(Integer.valueOf(new String(ch, start, length)));
        }
		
        if(bArchMaxRecordCount){
			mCurrentArchive.setMaxRecordCount(Integer.valueOf(new String(ch, start, length)));
        }
		
        // A result of 0, from empty or non-numeric text, leaves the archive's total unchanged.
        if(bRecType){
			int bytesCount = getTotalBytes(new String(ch, start, length)); 
			if(bytesCount > 0)
				mCurrentArchive.SetArchTotalBytes(bytesCount);
		}
	}
	
	/**
	 * Sums the byte sizes of a comma-separated list of type codes: 0 and 1 count 1, 2 and 18 count
	 * 2, 3, 4 and 19 count 4, 10 counts 8, and others count 0. For "3,3,2" the sum is 4+4+2 = 10.
	 */
	private int getTotalBytes(final String bytesTypes){
		
		String types = bytesTypes.trim();
		if (types == "")
			return 0;
		
		int result = 0;
		// Items are not trimmed, so "3, 2" fails on " 2" and the method returns 0 without storing
		// a structure.
		String[] stringItems = types.split(",");
		int itemsSize = stringItems.length; 
		int[] byteTypes = new int[ itemsSize ]; 
		for (int i = 0; i < itemsSize; i++){
			try{
				byteTypes[i] = Integer.parseInt( stringItems[i] );
			}catch ( NumberFormatException re ) {
				return 0;
			}
			switch (byteTypes[i]){
				case 0:
					result += 1;
					break;
				case 1:
					result += 1;
					break;
				case 2:
					result += 2;
					break;
				case 3:
					result += 4;
					break;
				case 4:
					result += 4;
					break;
				case 10:
					result += 8;
					break;
				case 18:
					result += 2;
					break;
				case 19:
					result += 4;
					break;
				default:
					break;
			}
		}

		// Unknown codes stay in the structure even though they add no bytes.
		mCurrentArchive.setStructure(byteTypes);
		
		// SAX may deliver one RecType text in several characters() calls. The byte count is summed
		// in recTypeBytesTotal from RecType start to RecType end, and the running total is returned each
		// time.
		recTypeBytesTotal += result;
		return recTypeBytesTotal;
	}
	
	/**
	 * Fields of the open archive; the list is created at fields start and handed to the archive at
	 * fields end.
	 */
	private ArrayList<HashMap<String, Object>> mCurrentArchiveFields;
}
