/*
 * Reads the app's content models, which are JSON files listed in gModelNames, from the cache into
 * trees of Link objects, and builds the menu buttons from the app defaults held in
 * StartActivity.gAD. loadModel dispatches by index to a per-model loader on the shared
 * StartActivity.gModel instance. Each loader calls loadFrom, which fetches the JSON through
 * MoCache, saves its version under an app-code key, and hands the level1, level2… arrays to the
 * recursive parseFor; the result replaces a list field in StartActivity. loadAppDefaults fills
 * StartActivity.gMoMenuItems and marks models offered by menu types 10 to 21 for loading. As a
 * download Callback, eventReceived marks a model for loading when its file reaches 100 percent,
 * and gModelStatus records each model's state between these calls.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Model implements Callback
{
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance made
	 * here.
	 */
	static private Model 	mInstance;
	/**
	 * Class tag passed to every Logger created in this class.
	 */
	private static String 	mClass="Mod";

	private MoCache			mCache=null;

	public static final String	KEY_AC=			"dratavel_appcode";
	public static final String	KEY_CONTACTNO=	"regcontactno";
	public static final String	KEY_DESC=		"desc";
	public static final String	KEY_EMAIL=		"regemail";
	public static final String	KEY_FIRSTNAME=	"regfirstname";
	public static final String	KEY_REGCODE=	"registrationcode";
	public static final String	KEY_SURNAME=	"regsurname";
	public static final String	KEY_USERCODE=	"usercode";

	/**
	 * Sizes gModelStatus and matches the 15 entries of gModelNames; index 12 has no constant, so
	 * getModelIndex and getModelName do not map it.
	 */
	public static final int	TOTALMODELS=		15;
	public static final int	MODEL1ABOUTUS=		0;
	public static final int	MODEL2STUDENTCHOICES=	1;
	public static final int MODEL3NEWSLETTER=	2;
	public static final int	MODEL4PUBLICATIONS=	3;
	public static final int	MODEL5TRANSPORT=	4;
	public static final int	MODEL6SUPPORTLINKS=	5;
	public static final int	MODEL7REFLECTIONS=	6;
	public static final int	MODEL8=				7;
	public static final int	MODEL9=				8;
	public static final int	MODEL10=			9;
	public static final int	MODEL11=			10;
	public static final int	MODEL12=			11;
	public static final int	MODELDEFAULTS=		13;
	public static final int	MODELUPDATES=		14;

	/**
	 * Indexed by the MODEL constants, and a menu item type t offers the model at index t-10, so
	 * type 14 opens "json/buses.json".
	 */
	public static final String[]	gModelNames={
		"json/aboutus.json",//0
		"json/studentchoices.json",//1
		"json/newsletters.json",//2
		"json/publications.json",//3
		"json/buses.json",//4
		"json/supportlinks.json",//5
		"json/prayers.json",//6
		"json/model8.json",//7
		"json/model9.json",//8
		"json/model10.json",//9
		"json/model11.json",//10
		"json/model12.json",//11
		"json/dynamic.json", //12
		"json/defaults.json", //13
		"json/updates.json" //14
	};
	/**
	 * Static, but its entries stay null until the constructor sets them to notUsed, so getInstance
	 * must run before any loader switches on a status; prepMI and applyModel set load, and
	 * loadModel sets loaded.
	 */
	public static ModelStatus[] gModelStatus=new ModelStatus[TOTALMODELS];

	/**
	 * Each holds the integer Version that loadFrom returned for its model, 0 when the file was
	 * missing or its Version was not a number.
	 */
	public static int mModel1Version=0;
	public static int mModel2Version=0;
	public static int mModel3Version=0;
	public static int mModel4Version=0;
	public static int mModel5Version=0;
	public static int mModel6Version=0;
	public static int mModel7Version=0;
	public static int mModel8Version=0;
	public static int mModel9Version=0;
	public static int mDefaultsVersion=0;
	public static int mPrayersVersion=0;

	/**
	 * Runs once through getInstance; takes the cache handle used by prepare and loadFrom and
	 * resets every model's status.
	 */
	private Model()
	{
		mCache=MoCache.getInstance();
		for(int i=0;i<TOTALMODELS;i++)
		{
			gModelStatus[i]=ModelStatus.notUsed;
		}
	}

	public static Model getInstance()
	{
		if (mInstance==null)
			{mInstance= new Model();}

		return mInstance;
	}

////////////////////////////
	//Loads a model again and returns its links
	static public Vector<Link> loadModel(int modelRequired)
	{
		// Only indices 0 to 7 have a loader; any other index logs an error and returns null. Each
		// case replaces the matching StartActivity list through the shared gModel and returns that
		// list.
		Logger log=new Logger(mClass,"loadModel");
		Vector<Link> modelLinks=null;

		// The loaders are instance methods, so without the shared instance nothing can be read.
		if (StartActivity.gModel==null)
		{
			log.error("StartActivity.gModel is null, modelIndex "+modelRequired);
			return null;
		}

		try
		{
			switch (modelRequired)
			{
				case MODEL1ABOUTUS:
					StartActivity.gModel.loadModel1AboutUs();
					modelLinks=StartActivity.gModel1AboutUs;
					break;
				case MODEL2STUDENTCHOICES:
					StartActivity.gModel.loadModel2StudentChoices();
					modelLinks=StartActivity.gModel2StudentChoices;
					break;
				case MODEL3NEWSLETTER:
					StartActivity.gModel.loadModel3Newsletter();
					modelLinks=StartActivity.gModel3Newsletter;
					break;
				case MODEL4PUBLICATIONS:
					StartActivity.gModel.loadModel4Publications();
					modelLinks=StartActivity.gModel4Publications;
					break;
				case MODEL5TRANSPORT:
					StartActivity.gModel.loadModel5Buses();
					modelLinks=StartActivity.gModel5Buses;
					break;
				case MODEL6SUPPORTLINKS:
					StartActivity.gModel.loadModel6SupportLinks();
					modelLinks=StartActivity.gModel6Supportlinks;
					break;
				case MODEL7REFLECTIONS:
					StartActivity.gModel.loadModel7Prayers();
					modelLinks=StartActivity.gModel7Reflections;
					break;
				case MODEL8:
					StartActivity.gModel.loadModel8();
					modelLinks=StartActivity.gModel8;
					break;
				default:
					log.error("Unexpected Model "+modelRequired);
					break;
			}
		}
		catch (Exception e)
		{
			// An exception here leaves modelLinks null, so the status is left as it was and null
			// is returned.
			log.error("Exc: "+e.getMessage()+" modelIndex "+modelRequired);
		}

		// A loader stores a new Vector even when the file could not be read, so an empty list
		// still counts as loaded here.
		if (modelLinks!=null)
		{
			gModelStatus[modelRequired]=ModelStatus.loaded;
			log.info("Set Model "+modelRequired+" loaded");		
		}
		else
			{
				log.warn("Set Model "+modelRequired+" NOT loaded");		
			}

		return(modelLinks);
	}

	////////////////////////
	static public int getModelIndex(String modelName)
	{
		// Returns -1 for any name not listed, including "json/dynamic.json"; a null name throws
		// NullPointerException, as a switch on a null String does.
		int modelId=-1;

		switch (modelName)
		{
			case "json/aboutus.json":
				modelId=MODEL1ABOUTUS;
				break;
			case "json/studentchoices.json":
				modelId=MODEL2STUDENTCHOICES;
				break;
			case "json/newsletters.json":
				modelId=MODEL3NEWSLETTER;
				break;
			case "json/publications.json":
				modelId=MODEL4PUBLICATIONS;
				break;
			case "json/buses.json":
				modelId=MODEL5TRANSPORT;
				break;
			case "json/supportlinks.json":
				modelId=MODEL6SUPPORTLINKS;
				break;
			case "json/prayers.json":
				modelId=MODEL7REFLECTIONS;
				break;
			case "json/model8.json":
				modelId=MODEL8;
				break;
			case "json/model9.json":
				modelId=MODEL9;
				break;
			case "json/model10.json":
				modelId=MODEL10;
				break;
			case "json/model11.json":
				modelId=MODEL11;
				break;
			case "json/model12.json":
				modelId=MODEL12;
				break;
			case "json/defaults.json":
				modelId=MODELDEFAULTS;
				break;
			case "json/updates.json":
				modelId=MODELUPDATES;
				break;
			default:
				break;
		}
		return(modelId);
	}

	////////////////////////
	static public String getModelName(int modelId)
	{
		// Inverse of getModelIndex for the 14 mapped names; any other id, such as 12 or -1, gives
		// the empty string.
		String modelName="";

		switch (modelId)
		{
			case MODEL1ABOUTUS:
				modelName="json/aboutus.json";
				break;
			case MODEL2STUDENTCHOICES:
				modelName= "json/studentchoices.json";
				break;
			case MODEL3NEWSLETTER:
				modelName="json/newsletters.json";
				break;
			case MODEL4PUBLICATIONS:
				modelName="json/publications.json";
				break;
			case MODEL5TRANSPORT:
				modelName="json/buses.json";
				break;
			case MODEL6SUPPORTLINKS:
				modelName="json/supportlinks.json";
				break;
			case MODEL7REFLECTIONS:
				modelName="json/prayers.json";
				break;
			case MODEL8:
				modelName="json/model8.json";
				break;
			case MODEL9:
				modelName="json/model9.json";
				break;
			case MODEL10:
				modelName="json/model10.json";
				break;
			case MODEL11:
				modelName="json/model11.json";
				break;
			case MODEL12:
				modelName="json/model12.json";
				break;
			case MODELDEFAULTS:
				modelName="json/defaults.json";
				break;
			case MODELUPDATES:
				modelName="json/updates.json";
				break;
		}

		return(modelName);
	}

	////////////////////////
	private void applyModel(String modelName,boolean pSetDirty)
	{
		// Expects a bare file name with no folder or extension, such as "buses", and only flags
		// the model; the file is read later when loadModel is next called for it.
		Logger log=new Logger(mClass,"applyModel");


		switch (modelName)
		{
			case "aboutus":
				gModelStatus[MODEL1ABOUTUS]=ModelStatus.load;
				break;
			case "studentchoices":
				gModelStatus[MODEL2STUDENTCHOICES]=ModelStatus.load;
				break;
			case "newsletters":
				gModelStatus[MODEL3NEWSLETTER]=ModelStatus.load;
				break;
			case "publications":
				gModelStatus[MODEL4PUBLICATIONS]=ModelStatus.load;
				break;
			case "buses":
				gModelStatus[MODEL5TRANSPORT]=ModelStatus.load;
				break;
			case "supportlinks":
				gModelStatus[MODEL6SUPPORTLINKS]=ModelStatus.load;
				break;
			case "prayers":
				gModelStatus[MODEL7REFLECTIONS]=ModelStatus.load;
				break;
			case "model8":
				gModelStatus[MODEL8]=ModelStatus.load;
				break;
			// "cache" is accepted silently, unlike other unknown names, which are logged.
			case "cache":
				break;
			default:
				log.warn("unexpected model >"+modelName+"<");
				break;
		}
	}

	// MenuItem
	///////////////////////////
	static private int getAttrType(String buf)
	{
		// Maps an attribute name to the code that isValidKeyItem switches on; matching is
		// case-sensitive, so "title" gives -1.
		Logger log=new Logger(mClass,"getAttrType");
		int attrType=-1;

		//retrieve the attrType from the buffer
		if (buf.equals("Icon"))
			{attrType=0;}
		else if (buf.equals("Title"))
			{attrType=1;}
		else if (buf.equals("Type"))
			{attrType=2;}
		else if (buf.equals("IsDoubleSize"))
			{attrType=3;}
		else if (buf.equals("Url"))
			{attrType=4;}
		else if (buf.equals("LineAbove"))
			{attrType=5;}
		else if (buf.equals("LineBelow"))
			{attrType=6;}
		else if (buf.equals("FillButton"))
			{attrType=7;}
		else if (buf.equals("LineRight"))
			{attrType=8;}
		else if (buf.equals("BG"))
			{attrType=9;}
		else
			{log.error("Unexpected AttrType >"+attrType+"< for >"+buf+"<");}
		return(attrType);
	}

	///////////////////////////
	//Decode key information and load in menuItem
	static private boolean isValidKeyItem(String keyName,String keyData,
			Vector<MoMenuItem>pMoMenuItems)
	{
		// Key names carry a three-character prefix, a 1-based item number and an attribute, so
		// "key12Title" sets item 11's title and "key3Url" sets item 2's url. Keys shorter than
		// four characters, or five when the number starts with 1, throw
		// StringIndexOutOfBoundsException.
		Logger 		log=new Logger(mClass,"isValidKeyItem");
		int 		pos=3;
		int 		menuItemNo=0;

		int 		attrType=-1;
		// The menu item number starts at index 3 and has one or two digits
		StringBuilder sb=new StringBuilder();
		sb.append(keyName.charAt(pos));
		// Only a number starting with 1 may take a second digit, so items 1 to 19 can be
		// addressed; "key1Title" stays item 1 because 'T' is not a digit.
		if (sb.charAt(0)=='1')
		{
			if (Character.isDigit(keyName.charAt(pos+1)))
				{sb.append(keyName.charAt(pos+1));pos++;}
		}

		String attrName=keyName.substring(pos+1);

		// A non-digit at index 3 fails here, and the -1 result then makes the method return false.
		try {menuItemNo=Integer.parseInt(sb.toString())-1;}
		catch(Exception e)
		{
			menuItemNo=-1;
			log.error("Parse Exc"+e.getMessage());
		}

		attrType=getAttrType(attrName);
		int count=pMoMenuItems.size();
		// Items must already exist in the list, since this only edits them; an unknown attribute
		// still returns true because -1 matches no case below.
		if ((count==0) || (menuItemNo<0) || (menuItemNo>=count))
		{
			log.error("Unexpected menuItem "+menuItemNo);
			return false;
		}

		MoMenuItem menuItem=pMoMenuItems.elementAt(menuItemNo);

		switch (attrType)
		{
			// Icon
			case 0:
				menuItem.setIconName(keyData);
				break;

			// Title
			case 1:
				menuItem.setTitle(keyData);
				break;

			// Type
			case 2:
				int buttonType=-1;
				try {buttonType=Integer.parseInt(keyData);}
				catch (Exception e2)
				{
					buttonType=-1;
					log.error("Exc: Failed to parse >"+keyData+"<");
				}

				if (buttonType!=-1)
				{
					menuItem.setItemType(buttonType);
					// Types 10 to 21 stand for models 0 to 11, so type 10 gives index 0.
					int modelIndex=buttonType-10;
					if (
							(buttonType>=10) && (buttonType<=21)
					)
					{
						if (modelIndex<TOTALMODELS)
							{String modelName=gModelNames[modelIndex];}
						else
						{
							log.error("Model Index "+modelIndex+
									" outside range of "+TOTALMODELS);
							return false;
						}
					}
				}
				break;

			// IsDoubleSize
			case 3:
				// Only "true", in any letter case, turns the flag on; any other value leaves the
				// item's current setting.
				if(keyData.equalsIgnoreCase("true"))
				{menuItem.setDouble(true);}
				break;

			// Url
			case 4:
				menuItem.setUrl(keyData);
				break;

				// LineAbove
			case 5:
				if(keyData.equalsIgnoreCase("true"))
				{menuItem.setLineAbove(true);}
				break;

				// LineBelow
			case 6:
				if(keyData.equalsIgnoreCase("true"))
				{menuItem.setLineBelow(true);}
				break;
				// FillButton
				case 7:
					if(keyData.equalsIgnoreCase("true"))
					{menuItem.setFillButton(true);}
					break;
					// LineRight is read but not applied
				case 8:
					keyData.equalsIgnoreCase("true");
					break;
					// BG
				case 9:
					if(keyData!=null)
					{menuItem.setBG(keyData);}
					else
					{log.info("BG is NULL");}
					break;

		}

		return true;
	}


	static public void cleanForNewApp()
	{
		// Drops the tag, group and category lists and resets StartActivity data before another app
		// code's content is loaded.
		Logger log=new Logger(mClass,"cleanForNewApp");
		StartActivity.gAllTags=null;
		StartActivity.gFilteredTags=null;
		StartActivity.gSelectedGroupNames=null;
		StartActivity.gT2Categories=null;
		StartActivity.resetData(true,"Model.cleanForNewApp");

		log.info("AC >"+StartActivity.gAppCode+"<");
	}

	///////////////////////////////
	private void prepMI(
		String title,
		String menuItemType,
		String iconName,
		String url,
		boolean lineAbove,
		boolean lineBelow,
		boolean lineRight)
	{
		// Appends to StartActivity.gMoMenuItems, which loadAppDefaults creates before its first
		// call.
		MoMenuItem 	moMenuItem=new MoMenuItem();

		moMenuItem.setTitle(title);
		moMenuItem.setIconName(iconName);
		moMenuItem.setUrl(url);
		moMenuItem.setItemType(StrUtils.getInt(menuItemType,"prepMI"));
		// Types 10 to 21 offer models 0 to 11, fetched when their button is next pressed
		int modelIndex=moMenuItem.getItemType()-10;
		// Type 14 gives index 4 and marks the buses model load; a type such as 5 gives -5 and
		// changes no status.
		if ((modelIndex>=0) && (modelIndex<=MODEL12))
			{gModelStatus[modelIndex]=ModelStatus.load;}

		moMenuItem.setLineAbove(lineAbove);
		moMenuItem.setLineBelow(lineBelow);
		StartActivity.gMoMenuItems.add(moMenuItem);

	}
	///////////////////////////////
	public boolean loadAppDefaults(String pSite)
	{

		Logger 	log=new Logger(mClass,"loadAppDefaults");
		//MENU BUTTONS MUST NOT BE NULL
		StartActivity.gMoMenuItems = new ArrayList<MoMenuItem>();

		try
		{
			// Saves the defaults version under a key such as "ABC-json/defaults.json.ver" for app
			// code "ABC"; if gAD is null the exception is caught here and the check below returns
			// false.
			setVersionFor("json/defaults.json",
					StartActivity.gAD.getVersion(),
					StartActivity.gAppCode);
		}
		catch (Exception e)
		{
			log.error("Exc: "+e.getMessage());
		}

		if (StartActivity.gAD==null)
		{
			log.error(pSite+" gAD is null");
			return(false);
		}

		// BUT_LEFT/RIGHT for key1 to key8
		if ((StartActivity.gAD.getKey1Title()!=null) &&
			!StartActivity.gAD.getKey1Title().isEmpty())
		{
			// Items are added in fixed order, key1 to key8 and then sck10 to sck12, each only when
			// its title is non-null and non-empty.
			prepMI(
					StartActivity.gAD.getKey1Title(),
					StartActivity.gAD.getKey1Type(),
					StartActivity.gAD.getKey1Icon(),
					StartActivity.gAD.getKey1Url(),
					StartActivity.gAD.getKey1LineAbove(),
					StartActivity.gAD.getKey1LineBelow(),
					StartActivity.gAD.getKey1LineRight());
		}

		// Left/Right
		if ((StartActivity.gAD.getKey2Title()!=null) &&
				!StartActivity.gAD.getKey2Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey2Title(),
					StartActivity.gAD.getKey2Type(),
					StartActivity.gAD.getKey2Icon(),
					StartActivity.gAD.getKey2Url(),
					StartActivity.gAD.getKey2LineAbove(),
					StartActivity.gAD.getKey2LineBelow(),
					StartActivity.gAD.getKey2LineRight());
		}

		if ((StartActivity.gAD.getKey3Title()!=null) &&
				!StartActivity.gAD.getKey3Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey3Title(),
					StartActivity.gAD.getKey3Type(),
					StartActivity.gAD.getKey3Icon(),
					StartActivity.gAD.getKey3Url(),
					StartActivity.gAD.getKey3LineAbove(),
					StartActivity.gAD.getKey3LineBelow(),
					StartActivity.gAD.getKey3LineRight());

		}
		if ((StartActivity.gAD.getKey4Title()!=null) &&
				!StartActivity.gAD.getKey4Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey4Title(),
					StartActivity.gAD.getKey4Type(),
					StartActivity.gAD.getKey4Icon(),
					StartActivity.gAD.getKey4Url(),
					StartActivity.gAD.getKey4LineAbove(),
					StartActivity.gAD.getKey4LineBelow(),
					StartActivity.gAD.getKey4LineRight());
		}

		if ((StartActivity.gAD.getKey5Title()!=null) &&
				!StartActivity.gAD.getKey5Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey5Title(),
					StartActivity.gAD.getKey5Type(),
					StartActivity.gAD.getKey5Icon(),
					StartActivity.gAD.getKey5Url(),
					StartActivity.gAD.getKey5LineAbove(),
					StartActivity.gAD.getKey5LineBelow(),
					StartActivity.gAD.getKey5LineRight());
		}

		if ((StartActivity.gAD.getKey6Title()!=null) &&
				!StartActivity.gAD.getKey6Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey6Title(),
					StartActivity.gAD.getKey6Type(),
					StartActivity.gAD.getKey6Icon(),
					StartActivity.gAD.getKey6Url(),
					StartActivity.gAD.getKey6LineAbove(),
					StartActivity.gAD.getKey6LineBelow(),
					StartActivity.gAD.getKey6LineRight());
		}

		if ((StartActivity.gAD.getKey7Title()!=null) &&
				!StartActivity.gAD.getKey7Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey7Title(),
					StartActivity.gAD.getKey7Type(),
					StartActivity.gAD.getKey7Icon(),
					StartActivity.gAD.getKey7Url(),
					StartActivity.gAD.getKey7LineAbove(),
					StartActivity.gAD.getKey7LineBelow(),
					StartActivity.gAD.getKey7LineRight());
		}

		if ((StartActivity.gAD.getKey8Title()!=null) &&
				!StartActivity.gAD.getKey8Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getKey8Title(),
					StartActivity.gAD.getKey8Type(),
					StartActivity.gAD.getKey8Icon(),
					StartActivity.gAD.getKey8Url(),
					StartActivity.gAD.getKey8LineAbove(),
					StartActivity.gAD.getKey8LineBelow(),
					StartActivity.gAD.getKey8LineRight());
		}

		// These three items have no icon and all line flags false.
		if ((StartActivity.gAD.getSck10Title()!=null) &&
				!StartActivity.gAD.getSck10Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getSck10Title(),
					StartActivity.gAD.getSck10Type(),
					null,
					StartActivity.gAD.getSck10Url(),
					false,false,false);
		}

		if ((StartActivity.gAD.getSck11Title()!=null) &&
				!StartActivity.gAD.getSck11Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getSck11Title(),
					StartActivity.gAD.getSck11Type(),
					null,
					StartActivity.gAD.getSck11Url(),
					false,false,false);
		}

		if ((StartActivity.gAD.getSck12Title()!=null) &&
				!StartActivity.gAD.getSck12Title().isEmpty())
		{
			prepMI(
					StartActivity.gAD.getSck12Title(),
					StartActivity.gAD.getSck12Type(),
					null,
					StartActivity.gAD.getSck12Url(),
					false,false,false);
		}

		// A title of only spaces passes the checks above but is skipped here, so it is neither
		// counted nor given a button type.
		StartActivity.gNoOfMenuItems=0;
		boolean leftRightFlipFlop=false;

		//Only items with a title are counted and laid out
		if (StartActivity.gMoMenuItems!=null)
			for (int i=0;i<StartActivity.gMoMenuItems.size();i++)
			{
				MoMenuItem mi=StartActivity.gMoMenuItems.get(i);
				if (	(mi.getTitle()!=null) &&
						!mi.getTitle().trim().isEmpty()
				)
				{
					StartActivity.gNoOfMenuItems++;
					// For items single, single, double, single the types are LEFT, RIGHT, DOUBLE,
					// LEFT: a double item resets the toggle, so the next single starts on the
					// left.
					if (mi.isDouble())
					{
						mi.setButType(MoMenuItem.ButType.BUT_DOUBLE);
						leftRightFlipFlop=false;
					}

					// Force side by side
					else
					{
						if (leftRightFlipFlop==false)
						{
							mi.setButType(MoMenuItem.ButType.BUT_LEFT);
							leftRightFlipFlop=true;
						}
						else
						{
							mi.setButType(MoMenuItem.ButType.BUT_RIGHT);
							leftRightFlipFlop=false;
						}
					}
				}
			}
		// The app code is looked up only when Restapi exists; otherwise it stays null or blank,
		// and the warning shows that value.
		if (StartActivity.gAppCode==null	||
			StartActivity.gAppCode.trim().isEmpty()
		)
		{
			if (StartActivity.gRestapi!=null)
				StartActivity.gAppCode=
					Restapi.determineAppCode();
			log.warn("FinalSafeGuard AC is null - default to package AC >"+
					StartActivity.gAppCode+"<");
		}

			log.info("["+StartActivity.gAppCode+
			"] === DEFAULTS ver: "+StartActivity.gAD.getVersion()+
			" LOADED ==== "+StartActivity.gNoOfMenuItems+" buttons");

		return true;
	}

	////////////////////////////

	private void setVersionFor(String moduleName,String version,
							   String appCode)
	{
		// Stores the version string as given, even when it is not numeric.
		String key=appCode+"-"+moduleName+".ver";
		Common.saveStringUsingKey(key,version);
	}

	//////////////////////
	//Retrieve show type: 0 both, 1 text, 2 icon
	private int getShowType(String showType)
	{
		// Matching is case-sensitive, so "Both" falls to the default of 0.
		int showTypeBuf;
		if(showType==null)
		{
			showTypeBuf=0;
		}
		else
			if(showType.equals("both"))
			{
				showTypeBuf=0;
			}
			else
				if(showType.equals("text"))
				{
					showTypeBuf=1;
				}
				else
					if(showType.equals("icon"))
					{
						showTypeBuf=2;
					}
					else
					{	//Default to both if it is unknown
						showTypeBuf=0;
					}
		return showTypeBuf;
	}

	public String prepare(String url,String folderName,boolean download)
	{
		Logger log=new Logger(mClass,"prep");
		String fullPath=null;

		if (url==null)
			{log.info("objectUrl is null");}
		else
		{
			boolean isComplete=false;
			if	(	url.startsWith("http://")||
					url.startsWith("app://")||
					url.startsWith("https://"))
				{isComplete=true;}

			if (	(folderName==null)				||
					(folderName.trim().isEmpty()==true)||
					(isComplete==true)
			)
				{
					fullPath=url;
				}
			else
				{fullPath=folderName+"/"+url;}

			if (download==true)
			{
				log.info("download requested for >"+url+"<");
				// The cache is given the folder-relative path, such as "docs/a.pdf", because the
				// server root is only added below.
				mCache.loadToCache(
						StartActivity.gAppCode,
						fullPath,
						false,
						0,
						fullPath,
						null);
			}
			// Relative paths are resolved against the server root
			if (isComplete==false)
			{
				if (StartActivity.gAD==null)
				{
					log.error("gAD is null");
					return null;
				}

				if (StartActivity.gAD.getServerroot()==null)
				{
					log.error("gAD.getServerroot() is null");
					return null;
				}

				if (StartActivity.gAD.getServerroot().endsWith("/"))
					{fullPath=StartActivity.gAD.getServerroot()+fullPath;}
				else
					{fullPath=StartActivity.gAD.getServerroot()+"/"+fullPath;}
			}
		}
		return fullPath;
	}

	private void parseFor(JSONArray arr,Vector<Link> parent,String folderName
		,int level,String desc)
	{
		// Appends to parent rather than replacing it. An exception stops the loop, keeping the
		// links already added; a null arr also ends here, giving an empty result.
		Logger log=new Logger(mClass,"parseFor");

		try
		{
			for (int i=0;i<arr.length();i++)
			{
				JSONObject obj=arr.getJSONObject(i);


				String disabled=obj.optString("disabled");
				// An entry is kept when "disabled" is missing, empty or "false"; any other value,
				// such as "true", skips it and its children.
				if (	StrUtils.isEmpty(disabled)	||
						(disabled.equals("false")))
				{
					//Get the attributes from the JSON
					String showType=obj.optString("show");
					int showTypeBuf=getShowType(showType);

					String url=obj.optString("url");
					String preparedUrl=url;
					if (!StrUtils.isEmpty(preparedUrl))
						{preparedUrl=prepare(preparedUrl,folderName,false);}
					else
						{preparedUrl=null;}

					// optString returns "" for a missing key, so these equals calls need no null
					// check.
					boolean isCal=obj.optString("Calendar").equals("true");
					String icon=obj.optString("icon");
					String iconPath=null;
					// Calendar entries get no prepared icon path, whatever their icon field says.
					if ( (!isCal)&&
						 (!StrUtils.isEmpty(icon)))
						{iconPath=prepare(icon,folderName,false);}
					boolean isLeaf=obj.optString("leaf").equals("true");

					// Both forms are kept: the prepared ones above for display, and these
					// folder-prefixed ones. With folder "docs" and url "a.pdf", url becomes
					// "docs/a.pdf"; an empty url still becomes "docs/". No icon and a calendar
					// date stay as they are.
					if ((folderName!=null) && (!folderName.trim().isEmpty()))
						{url=folderName.trim()+"/"+url;if (iconPath!=null) icon=folderName.trim()+"/"+icon;}

					// Both numbers default to 0 when absent or unparsable; the error is only
					// logged.
					String fileSizeStr=obj.optString("filesize");
					long fileSize=0;
					if (!StrUtils.isEmpty(fileSizeStr))
						{
							try{
								fileSize=Long.parseLong(fileSizeStr);
							}
							catch (Exception e)
							{
								log.error(	"filesize parse Exc: "+e.getMessage());
							}
						}

					int userType=0;
					String userTypeStr=obj.optString("usertypes");
					if (!StrUtils.isEmpty(userTypeStr))
						{
							try{
							userType=Integer.parseInt(userTypeStr);
							}
							catch (Exception e)
							{
								log.error(	"Usertypes parse Exc: "+e.getMessage());
							}
						}

					//Children are in the array of the next level
					JSONArray subArr=obj.optJSONArray("level"+(level+1));

					Link link=new Link(obj.optString("name"),
						iconPath,//prepared icon
						preparedUrl,//prepared url
						null,showTypeBuf,
						fileSize,//filesize
						icon,//icon with folder
						url,//url with folder
						userType,desc);

					if (isLeaf)
						{link.setLeaf(true);}

					if (isCal)
					{
						link.setCalendar(true);
					}

					String text = obj.optString("text");

					// Text that is only spaces is ignored; other text is stored trimmed.
					if (!text.trim().isEmpty())
					{
						link.setText(text.trim());
					}

					//Recursively add the subarray
					//If leaf does not have sublevels
					Vector<Link>children =null;
					// A leaf with a sublevel array is still descended into; children stays null
					// when there is no array.
					if (subArr!=null)
					{children =new Vector<Link>();
						// Only the top level receives desc; nested links get null.
						parseFor(
								subArr,
								children,
								folderName,
								level+1,
								null);
					}

					link.setLinks(children);
					parent.addElement(link);

				}
			}
		}catch (Exception e)
		{
			log.error("Exc: "+e.getMessage());
		}
	}

	// The links of a model received whole, such as a calendar's events
	public Vector<Link> linksOf(JSONObject obj)
	{
		// Parses the same structure as loadFrom but records no version; a missing level1 gives an
		// empty list.
		Vector<Link> links=new Vector<Link>();
		parseFor(obj.optJSONArray("level1"),links,obj.optString("folder"),1,obj.optString("desc"));
		return links;
	}

	int loadFrom(String moduleName,Vector<Link> parent,String appCode)
	{
		// Returns the numeric Version, or 0 when the file is missing, is not valid JSON or has a
		// non-numeric Version. The fetch uses StartActivity.gAppCode while the version key uses
		// the appCode argument.
		Logger log=new Logger(mClass,"loadFrom");
		JSONObject obj=null;
		int ver=0;

		// The cached copy is checked first, so a newer download is used only once it is in the
		// cache.
		String data= mCache.getFileAsString(StartActivity.gAppCode,
				moduleName,SearchOrder.CHECKCACHEFIRST);

		if (data ==null)
		{
			log.error("Failed to load JSON for >"+moduleName+"<");
		}
		else
		{

			try{
				obj=new JSONObject(data);
				String vStr=obj.optString("Version");
				String desc=obj.optString("desc");

				// fall back to "Desc" when "desc" is empty
				if (desc.trim().isEmpty())
					{desc = obj.optString("Desc");}

				// Saved before the integer parse, so a non-numeric version is still stored.
				setVersionFor(
						StrUtils.lastPathComponent(moduleName),
						vStr,
						appCode);
				try
				{
					ver=Integer.parseInt(vStr);
				}
				catch (Exception e)
				{
					log.error("Int Parse exc: "+e.getMessage());
				}

				String folderName=obj.optString("folder");

				//Folder object has level1 entries in the JSON data
				JSONArray arr=obj.optJSONArray("level1");

				if(arr!=null)
				{
					//Common folder name from the JSON data
					parseFor(arr,parent,folderName,1,desc);
				}
				else
				{
					log.warn("no level1 in "+moduleName);
				}

			}catch (Exception e)
			{
				log.error(moduleName+" Exc: "+e.getMessage());
			}
		}
		return ver;
	}

	public void loadModel1AboutUs()
	{
		// Every status listed leads to a fresh read. The list is replaced rather than merged, so a
		// caller holding the old Vector keeps the old links. Calling this public method directly
		// does not set the status to loaded; loadModel does.
		switch(gModelStatus[MODEL1ABOUTUS])
		{
			case notUsed:
			case load:
			case loaded:
				Vector<Link>links=new Vector<Link>();
				mModel1Version=loadFrom(
						gModelNames[MODEL1ABOUTUS],
						links, StartActivity.gAppCode);
				StartActivity.gModel1AboutUs = links;
				break;
		}
	}

	private void loadModel2StudentChoices()
	{
		// Private, so other classes reach it through loadModel, which also records the loaded
		// status; the same holds for the other loaders below.
		switch(gModelStatus[MODEL2STUDENTCHOICES])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			mModel2Version=loadFrom(
					gModelNames[MODEL2STUDENTCHOICES],
					links, StartActivity.gAppCode);
			StartActivity.gModel2StudentChoices = links;
			break;
		}
	}

	private void loadModel3Newsletter()
	{
		switch(gModelStatus[MODEL3NEWSLETTER])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			mModel3Version =loadFrom(
					gModelNames[MODEL3NEWSLETTER],
					links, StartActivity.gAppCode);
			StartActivity.gModel3Newsletter = links;
			break;
		}
	}

	private void loadModel4Publications()
	{
		switch(gModelStatus[MODEL4PUBLICATIONS])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			mModel4Version=loadFrom(
					gModelNames[MODEL4PUBLICATIONS],
					links, StartActivity.gAppCode);
			StartActivity.gModel4Publications = links;
			break;
		}
	}

	private void loadModel5Buses()
	{
		switch(gModelStatus[MODEL5TRANSPORT])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			mModel5Version=loadFrom(
					gModelNames[MODEL5TRANSPORT],
					links, StartActivity.gAppCode);
			StartActivity.gModel5Buses = links;
			break;
		}
	}

	private void loadModel6SupportLinks()
	{
		switch(gModelStatus[MODEL6SUPPORTLINKS])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			mModel6Version=loadFrom(
					gModelNames[MODEL6SUPPORTLINKS],
					links, StartActivity.gAppCode);
			StartActivity.gModel6Supportlinks = links;
			break;
		}
	}

	private void loadModel7Prayers()
	{
		switch(gModelStatus[MODEL7REFLECTIONS])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			// Both version fields receive the same value from one read.
			mModel7Version=mPrayersVersion= loadFrom(
					gModelNames[MODEL7REFLECTIONS],
					links, StartActivity.gAppCode);
			StartActivity.gModel7Reflections = links;
			break;
		}
	}

	private void loadModel8()
	{
		switch(gModelStatus[MODEL8])
		{
		case notUsed:
		case load:
		case loaded:
			Vector<Link>links=new Vector<Link>();
			mModel8Version=loadFrom(
					gModelNames[MODEL8],
					links, StartActivity.gAppCode);
			StartActivity.gModel8 = links;
			break;
		}
	}

	@Override
	// Marks a model for reload once its download has completed
	public void eventReceived(
			int progress, String reference, String msg)
	{
		// Only sets a status flag; reading the file happens later through loadModel.
		Logger log=new Logger(mClass,"eventRcv");

		if (reference==null)
		{
			log.error("Reference is null, pProgress "+progress);
			return;
		}
		// Partial progress events leave every status unchanged.
		if (progress==100)
		{
			// The model name follows the last '-' in the reference
			int index=reference.lastIndexOf('-');
			if (index==-1)
			{
				log.warn("Unexpected reference format >"+reference+"<");
			}
			else
			{
				// For a reference such as "ABC-buses.json", the part after the last '-' is
				// "buses.json"; the extension is removed so the name can match applyModel's bare
				// names such as "buses".
				String fileName= StrUtils.stringByDeletingPathExtension(
						reference.substring(index+1));
				applyModel(fileName,true);
			}
		}
	}
}
