/*
 * Holds an app's configuration: names, codes, contact details, colours, layout numbers, on/off
 * flags and the settings for eight numbered key entries and three sck entries. Colours are stored
 * as strings and most colour getters turn them into an int through Common.toRGB each time they are
 * read, so a bad value surfaces at read time, not when it is set. On/off flags are stored as the
 * strings "true" or "false" and exposed either as 1/0 ints through intFromStrBool and
 * strBoolFromInt, or as booleans through boolValue. appCode and schoolcode are kept equal by their
 * setters, and getAppCode falls back to schoolcode when appCode was never set. The class is
 * Serializable, so every field here is part of its serialized form.
 */
package com.dratavel.edu;

import com.dratavel.lib.utils.Common;

import java.io.Serializable;

public class AppDefaults implements Serializable {
	/**
	 * Read and written only through getVersion and setVersion, and printed first by toString.
	 */
	private String Version;

    /**
     * appCode and schoolcode are kept in step: setAppCode and setSchoolcode each write both fields
     * with the same value.
     */
    private String appCode;
    private String prefix;
    private String fullname;
    private String fullname2;
    private String appDomain;
    private String shortname;
    private String serverroot;

    /**
     * contactno and contactemail are separate from the contactNo and contactEmail fields further
     * down, and each pair has its own getters and setters. Setting one pair leaves the other
     * unchanged.
     */
    private String contactno;
    private String contactemail;
    private String disclaimer;

    private String sceneicon;
    private String progressicon;

    /**
     * These three colour strings have only int getters. Each read passes the string to
     * Common.toRGB, so the raw string can't be read back through this class.
     */
    private String navBarColour;
    private String navBarTextColour;
    private String navBarButtonColour;

    /**
     * Returned exactly as set by getProfilePrompt1. Nothing here checks or changes it.
     */
    private String ProfilePrompt1;
    
    private String menuButtonTextColour;
    private String menuButtonBorderColour;
    private String menuButtonBackgroundColour;
    /**
     * Plain ints with no range check. Whatever is set is returned unchanged, and an unset value
     * reads as 0.
     */
    private int menuButtonTextFontSizeScaling;
	private int menuBorderVertMargin;
	private int menuBorderWidth;
	private String menuScreenBgColour;
	private String menuBarColour;
	private String choiceViewTextColour;
	private String choiceViewSummaryBackgroundColour;
	private String choiceViewBackgroundColour;
	private String pdfViewTitleTextColour;
	private int pdfViewRowFontSize;
    
    /**
     * DefaultBgColour, PushTitleColour and the two privacy colours have only int getters, which go
     * through Common.toRGB. PushTintColour can be read both as its raw string and as an int.
     */
    private String DefaultBgColour;
    private String PushTintColour;
    private String PushTitleColour;
    
    private String PrivacyButtonColour;
    private String PrivacyPolicy;
    private String PrivacyTextColour;
    
    /**
     * Returned as the raw string with no conversion, unlike most of the colour fields above.
     */
    private String pushListV6TextColour;
    
    /**
     * Plain int with no range check. An unset value reads as 0.
     */
    private int showChoiceStyle;
    private String ApiBase;
    
    /**
     * schooladdress1 and schooladdress2 are reached through getAppAddress1/2 and setAppAddress1/2,
     * not through accessors named after the fields.
     */
    private String schoolcode;
    private String schooladdress1;
    private String schooladdress2;
    /**
     * Stored as "true"/"false" strings but read and set as ints. A null (never set) value reads as
     * 0.
     */
    private String ShowContactUsInNavBar;
    private String UseModel8Contacts;

    /**
     * Read with getAppStyle and printed by toString. There is no range check, and 0 is returned
     * when it was never set.
     */
    private int appStyle;
	private String theme;
    
    /**
     * Separate from schooladdress1 and schooladdress2. getAddress1/2 return these fields, while
     * getAppAddress1/2 return the school address fields.
     */
    private String address1;
    private String address2;
    private String contactNo;
    private String contactEmail;
    private String loadingScreenBackgroundColour;
    
    private String frontViewBackgroundColour;
    
    /**
     * Same string-backed flag storage as ShowContactUsInNavBar: setters take an int and store
     * "true" for any value above 0, and getters return 1 only for "true" in any letter case.
     */
    private String UsePushStyle2;
    private String EnablePushTinting;
    private String ShowPushPanelFirstRow;
    private String ShowPushPanelTBLine;
    
    /**
     * Exposed only as a raw string, with no Common.toRGB conversion.
     */
    private String menuButtonV6BgColour;
    
    /**
     * Also a string-backed flag with int getter and setter, like the push flags above.
     */
    private String ShowChoiceSeparatorLine;
    private String frontViewTextColour;
    	
	/**
	 * Key slots 1 to 8 each have a URL, type, icon, title and three line flags. Each slot is a
	 * separate field, and no code here checks that a slot is complete.
	 */
	private String key1Url;
    private String key2Url;
    private String key3Url;
    private String key4Url;
    private String key5Url;
    private String key6Url;
	private String key7Url;
	private String key8Url;
	
	/**
	 * Key line flags are set as strings and read as booleans through boolValue. Only "true", in any
	 * letter case, reads as true.
	 */
	private String key1LineAbove;
    private String key1LineBelow;
    private String key1LineRight;
    private String key2LineAbove;
    private String key2LineBelow;
    private String key2LineRight;
    private String key3LineAbove;
    private String key3LineBelow;
    private String key3LineRight;
    private String key4LineAbove;
    private String key4LineBelow;
    private String key4LineRight;
    private String key5LineAbove;
    private String key5LineBelow;
    private String key5LineRight;
    private String key6LineAbove;
    private String key6LineBelow;
    private String key6LineRight;
	private String key7LineAbove;
	private String key7LineBelow;
	private String key7LineRight;
	private String key8LineAbove;
	private String key8LineBelow;
	private String key8LineRight;
	
	/**
	 * Key types are free-form strings. This class stores and returns them unchanged.
	 */
	private String key1Type;
    private String key2Type;
    private String key3Type;
    private String key4Type;
    private String key5Type;
    private String key6Type;
	private String key7Type;
	private String key8Type;
	
	private String key1Icon;
    private String key2Icon;
    private String key3Icon;
    private String key4Icon;
    private String key5Icon;
    private String key6Icon;
	private String key7Icon;
	private String key8Icon;
	
	private String key1Title;
    private String key2Title;
    private String key3Title;
    private String key4Title;
    private String key5Title;
    private String key6Title;
	private String key7Title;
	private String key8Title;
    
    /**
     * The three sck entries (10 to 12) have a title, type and URL but no icon or line flags, and
     * toString prints all nine of their fields.
     */
    private String sck10Title;
    private String sck10Type;
    private String sck10Url;

    private String sck11Title;
    private String sck11Type;
    private String sck11Url;

    private String sck12Title;
    private String sck12Type;
    private String sck12Url;
    
    

    public final int getAppStyle() {
		return appStyle;
	}

    /**
     * No validation. Any int, including negative values, is stored as given.
     */
    public final void setAppStyle(int appStyle) { this.appStyle = appStyle; }

    public final String getTheme() {
		return theme;
	}

    public final void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * Returns null until setVersion has been called.
     */
    public final String getVersion() { return Version; }

    public final void setVersion(String version) { Version = version; }

    public final String getApiBase() {
        return ApiBase;
    }

    public final void setApiBase(String apiBase) {
        ApiBase = apiBase;
    }

    /**
     * Lazy fallback with a side effect. If appCode is still null and schoolcode is set, schoolcode
     * is copied into appCode before it is returned. Both setters below already write both fields,
     * so the branch matters only when appCode is null while schoolcode is not. If both are null,
     * the method returns null.
     */
    public final String getAppCode() {
        if (appCode == null) { // fall back to schoolcode when appCode is missing
            if (schoolcode != null) appCode = schoolcode;
        }
        return appCode;
    }

    /**
     * Writes schoolcode too, so that getSchoolcode and getAppCode return the same value
     * afterwards. For example, setAppCode("A1") makes both getters return "A1".
     */
    public final void setAppCode(String appCode) {
        this.schoolcode = appCode;
        this.appCode = appCode;
    }

    public final String getSchoolcode() { return schoolcode; }

    /**
     * Mirror of setAppCode. Setting the school code also replaces appCode, so the last of the two
     * setters called decides both values.
     */
    public final void setSchoolcode(String schoolcode) {
        this.schoolcode = schoolcode;
        this.appCode = schoolcode;
    }

    public final String getPrefix() {
		return prefix;
	}

    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public final String getFullname() { return this.fullname; }

    public final void setFullname(String fullname) {
		this.fullname = fullname;
 	}

    public final String getShortname() {
		return this.shortname;
	}

    public final void setShortname(String shortname) {
		this.shortname = shortname;
 	}

    public final String getServerroot() {
        return serverroot;
    }

    public final void setServerroot(String serverroot) {
        this.serverroot = serverroot;
    }

	public final String getPrivacyPolicy() { return PrivacyPolicy;}
	
	public final void setPrivacyPolicy(String PrivacyPolicy) {
        this.PrivacyPolicy = PrivacyPolicy;
    }

    /**
     * Reads schooladdress1, not address1. This pair and getAddress1/setAddress1 are independent.
     */
    public final String getAppAddress1() {
        return this.schooladdress1;
    }

    public final void setAppAddress1(String address) { this.schooladdress1 = address; }

    public final String getAppAddress2() {
		return this.schooladdress2;
	}

    public final void setAppAddress2(String address) {
		this.schooladdress2 = address;
 	}

    public final String getContactemail() {
		return contactemail;
	}

    public final void setContactemail(String contactemail) {
        this.contactemail = contactemail;
    }

    public final String getContactno() {
		return contactno;
	}

    public final void setContactno(String contactno) {
        this.contactno = contactno;
 	}

    public final String getDisclaimer() {
		return disclaimer;
	}

    public final void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public final String getSceneicon() {
		return sceneicon;
	}

    public final void setSceneicon(String sceneicon) {
        this.sceneicon = sceneicon;
    }

	public final String getProgressIcon() {
		return progressicon;
	}

	public final void setProgressIcon(String progressicon) {
		this.progressicon = progressicon;
	}

	public final int getPdfViewRowFontSize() {
		return pdfViewRowFontSize;
	}

	public final void setPdfViewRowFontSize(int pdfViewRowFontSize) {
		this.pdfViewRowFontSize = pdfViewRowFontSize;
	}

	/**
	 * int getter and setter over a string field. setShowContactUsInNavBar(1) stores "true" and the
	 * getter returns 1, while setting 0 or -3 stores "false" and the getter returns 0.
	 */
	public final int getShowContactUsInNavBar() { return intFromStrBool(this.ShowContactUsInNavBar); }
	public final void setShowContactUsInNavBar(int ShowContactUsInNavBar) { this.ShowContactUsInNavBar = strBoolFromInt(ShowContactUsInNavBar); }

	public final int getUseModel8Contacts() { return intFromStrBool(this.UseModel8Contacts); }
	public final void setUseModel8Contacts(int UseModel8Contacts) { this.UseModel8Contacts = strBoolFromInt(UseModel8Contacts); }

	public final int getShowPushPanelFirstRow() { return intFromStrBool(this.ShowPushPanelFirstRow); }
	/**
	 * The setter name carries an Int suffix, but the getter's name does not. Callers must use
	 * setShowPushPanelFirstRowInt to change this flag.
	 */
	public final void setShowPushPanelFirstRowInt(int ShowPushPanelFirstRow) { this.ShowPushPanelFirstRow = strBoolFromInt(ShowPushPanelFirstRow); }

	public final int getShowPushPanelTBLine() { return intFromStrBool(this.ShowPushPanelTBLine);}
	public final void setShowPushPanelTBLine(int ShowPushPanelTBLine) { this.ShowPushPanelTBLine = strBoolFromInt(ShowPushPanelTBLine); }

	public final int getUsePushStyle2() {return intFromStrBool(this.UsePushStyle2); }
	public final void setUsePushStyle2(int UsePushStyle2) { this.UsePushStyle2 = strBoolFromInt(UsePushStyle2); }

	public final int getEnablePushTinting() {return intFromStrBool(this.EnablePushTinting); }
	public final void setEnablePushTinting(int EnablePushTinting) { this.EnablePushTinting = strBoolFromInt(EnablePushTinting); }

	/**
	 * getPushTintColour returns the stored string, and getPushTintColourInt passes it with a label
	 * to Common.toRGB and returns the result.
	 */
	public final String getPushTintColour() {return PushTintColour; }
	public final int getPushTintColourInt() { return Common.toRGB(this.PushTintColour,"pushTintColour"); }
	public final void setPushTintColour(String pushTintColour) { this.PushTintColour = pushTintColour; }

	/**
	 * Setter takes a colour string, while the getter returns the int that Common.toRGB produces
	 * from it, so each read converts again.
	 */
	public final int getNavBarColour() { return Common.toRGB(this.navBarColour, "getNavBar"); }
    public final void setNavBarColour(String c) {
        this.navBarColour = c;
    }

    public final int getNavBarTextColour() { return Common.toRGB(this.navBarTextColour, "getNavBarTextColour"); }
    public final void setNavBarTextColour(String c) { this.navBarTextColour = c; }

    public final int getNavBarButtonColour() { return Common.toRGB(this.navBarButtonColour, "navBarButtonColour"); }
    public final void setNavBarButtonColour(String c) {
        this.navBarButtonColour = c;
    }

    public final int getFrontViewBackgroundColour() { return Common.toRGB(this.frontViewBackgroundColour, "frontViewBackgroundColour"); }
    public final void setFrontViewBackgroundColour(String c) {
        this.frontViewBackgroundColour = c;
    }

	/**
	 * Border colour and menu screen background both offer a raw string getter and an Int-suffixed
	 * converted getter.
	 */
	public final String getMenuButtonBorderColour() {return menuButtonBorderColour;}
	public final int getMenuButtonBorderColourInt() {return Common.toRGB(this.menuButtonBorderColour,"buttonBorderColour");}
	public final void setMenuButtonBorderColour(String menuButtonBorderColour) { this.menuButtonBorderColour = menuButtonBorderColour; }

	public final String getMenuScreenBgColour() {return menuScreenBgColour;}
	public final int getMenuScreenBgColourInt() {return Common.toRGB(this.menuScreenBgColour,"menuScreenBgColour");}
	public final void setMenuScreenBgColour(String menuScreenBgColour) { this.menuScreenBgColour = menuScreenBgColour; }

	/**
	 * Only the converted int can be read back for the menu button background and text colours.
	 */
	public final int getMenuButtonBackgroundColourInt() { return Common.toRGB(this.menuButtonBackgroundColour,"menuButtonBackgroundColour"); }
	public final void setMenuButtonBackgroundColour(String c) { this.menuButtonBackgroundColour = c; }

	public final int getMenuButtonTextColourInt() { return Common.toRGB(menuButtonTextColour,"buttonTextColour"); }
	public final void setMenuButtonTextColour(String c) { this.menuButtonTextColour = c; }

	/**
	 * Stored and returned as given, with no scaling applied here.
	 */
	public final int getMenuButtonTextFontSizeScaling() { return menuButtonTextFontSizeScaling; }
	public final void setMenuButtonTextFontSizeScaling(int menuButtonTextFontSizeScaling) { this.menuButtonTextFontSizeScaling = menuButtonTextFontSizeScaling; }

	public final int getMenuBorderVertMargin() { return menuBorderVertMargin; }
	public final void setMenuBorderVertMargin(int menuBorderVertMargin) { this.menuBorderVertMargin = menuBorderVertMargin; }

	/**
	 * Getter returns the converted int even though its name has no Int suffix, unlike
	 * getMenuButtonBorderColourInt.
	 */
	public final int getPdfViewTitleTextColour() { return Common.toRGB(pdfViewTitleTextColour, "pdfViewTitleTextColour"); }
	public final void setPdfViewTitleTextColour(String colour) {
		this.pdfViewTitleTextColour = colour;
	}

    /**
     * Plain int selector with no range check. An unset value reads as 0.
     */
    public final int getShowChoiceStyle() { return showChoiceStyle; }
    public final void setShowChoiceStyle(int showChoiceStyle) { this.showChoiceStyle = showChoiceStyle; }

	/**
	 * Same string-backed 1/0 flag storage as the push flags.
	 */
	public final int getShowChoiceSeparatorLine() {  return intFromStrBool(this.ShowChoiceSeparatorLine); }
	public final void setShowChoiceSeparatorLine(int ShowChoiceSeparatorLine) { this.ShowChoiceSeparatorLine = strBoolFromInt(ShowChoiceSeparatorLine); }

	public final int getChoiceViewTextColourInt() { return Common.toRGB(choiceViewTextColour,"choiceViewTextColour") ;}
	public final void setChoiceViewTextColour(String colour) { this.choiceViewTextColour = colour;}

	/**
	 * Both choice view background colours are converted through Common.toRGB on every read.
	 */
	public final int getChoiceViewBackgroundColour() { return Common.toRGB(choiceViewBackgroundColour,"choiceBackgroundColour"); }
	public final void setChoiceViewBackgroundColour(String colour) { this.choiceViewBackgroundColour = colour;}

	public final int getChoiceViewSummaryBackgroundColour() {return Common.toRGB(choiceViewSummaryBackgroundColour,"choiceSummaryBGColour");}
    public final void setChoiceViewSummaryBackgroundColour(String colour) {this.choiceViewSummaryBackgroundColour = colour;}

    public final int getDefaultBgColour() {return Common.toRGB(this.DefaultBgColour,"defaultBgColour");}
    public final void setDefaultBgColour(String colour) {this.DefaultBgColour = colour;}

    public final int getPrivacyButtonColour() {return Common.toRGB(this.PrivacyButtonColour,"privacyButtonColour");}
    public final void setPrivacyButtonColour(String colour) {this.PrivacyButtonColour = colour;}

    public final int getPrivacyTextColour() {return Common.toRGB(this.PrivacyTextColour,"privacyTextColour");}
    public final void setPrivacyTextColour(String colour) {this.PrivacyTextColour = colour;}

    public final int getPushTitleColour() {return Common.toRGB(this.PushTitleColour,"pushtitlecolour"); }
	public final void setPushTitleColour(String pushTitleColour) { this.PushTitleColour = pushTitleColour; }

    /**
     * Stored and returned as given. An unset value reads as 0.
     */
    public final int getMenuBorderWidth() { return menuBorderWidth; }
	public final void setMenuBorderWidth(int menuBorderWidth) { this.menuBorderWidth = menuBorderWidth; }

	// only "true", in any letter case, counts as true
	private boolean boolValue(String value) {
		// Checking for null before calling equalsIgnoreCase lets an unset line flag read as false
		// instead of throwing.
		if (value == null) return false;
		if (value.equalsIgnoreCase("true")) return true;
        return false;
	}

	/**
	 * Integer form of boolValue: returns 1 for "true" in any letter case, and 0 for null or any
	 * other text such as "yes" or "1".
	 */
	private int intFromStrBool(String value) {
        if (value == null) return 0;
        if (value.equalsIgnoreCase("true")) return 1;
        else return 0;
    }
    /**
     * Any positive int maps to "true", and 0 or a negative maps to "false". Because intFromStrBool
     * reads "true" back as 1, a value of 5 set through a flag setter reads back as 1.
     */
    private String strBoolFromInt(int value) {
		return (value > 0)? "true" : "false";
	}

	/**
	 * Key 1 accessors. Title and icon are stored and returned unchanged.
	 */
	public final String getKey1Title() { return key1Title; }
	public final void setKey1Title(String s) {  this.key1Title = s ; }
	
	public final String getKey1Icon() { return key1Icon; }
	public final void setKey1Icon(String s) {  this.key1Icon = s ; }

	
	/**
	 * Line flags are set as strings and read as booleans. setKey1LineAbove("TRUE") reads back
	 * true, while "1" or "yes" reads back false.
	 */
	public final boolean getKey1LineAbove() { return boolValue(this.key1LineAbove); }
	public final void setKey1LineAbove(String v) {  this.key1LineAbove = v; }

	public final boolean getKey1LineBelow() { return boolValue(this.key1LineBelow); }
	public final void setKey1LineBelow(String v) {  this.key1LineBelow = v; }

	public final boolean getKey1LineRight() { return boolValue(this.key1LineRight); }
	public final void setKey1LineRight(String v) {  this.key1LineRight = v; }

	public final String getKey1Type() { return key1Type;}
    public final void setKey1Type(String key1Type) {
        this.key1Type = key1Type;
    }
	
	public final String getKey2Title() { return key2Title; }
	public final void setKey2Title(String s) {  this.key2Title = s ; }

	public final String getKey2Icon() { return key2Icon; }
	public final void setKey2Icon(String key2Icon) {  this.key2Icon = key2Icon ; }

	public final boolean getKey2LineAbove() { return boolValue(this.key2LineAbove); }
	public final void setKey2LineAbove(String v) {  this.key2LineAbove = v ; }

	public final boolean getKey2LineBelow() { return boolValue(this.key2LineBelow); }
	public final void setKey2LineBelow(String v) {  this.key2LineBelow = v ; }

	/**
	 * Key 2's line-right flag accessors come further down, next to getKey2Url.
	 */
	public final String getKey2Type() { return key2Type; }
	public final void setKey2Type(String s) {  this.key2Type = s ; }

	
	public final String getKey3Title() { return key3Title; }
	public final void setKey3Title(String s) {  this.key3Title = s ; }

	public final String getKey3Icon() { return key3Icon; }
	public final void setKey3Icon(String key3Icon) {  this.key3Icon = key3Icon ; }

	/**
	 * Key 3's line-above and line-below accessors come later, after getKey3Url. They are grouped
	 * apart from line-right but behave the same.
	 */
	public final boolean getKey3LineRight() { return boolValue(this.key3LineRight); }
	public final void setKey3LineRight(String v) {  this.key3LineRight = v ; }

	public final String getKey3Type() { return key3Type; }
	public final void setKey3Type(String s) {  this.key3Type = s ; }

	
	public final String getKey4Title() { return key4Title; }
	public final void setKey4Title(String s) {  this.key4Title = s ; }

	public final String getKey4Icon() { return key4Icon; }
	public final void setKey4Icon(String key4Icon) {  this.key4Icon = key4Icon ; }

	/**
	 * Key 4 title, icon and type are here. Its URL and all three line flags are defined further
	 * down.
	 */
	public final String getKey4Type() { return key4Type; }
	public final void setKey4Type(String s) {  this.key4Type = s ; }

	
	public final String getKey1Url() { return key1Url;}
    public final void setKey1Url(String key1Url) {
        this.key1Url = key1Url;
    }

    public final String getKey2Url() { return key2Url;}
    public final void setKey2Url(String key2Url) {
        this.key2Url = key2Url;
    }
    
    /**
     * Same case-insensitive "true" rule as the other line flags, via boolValue.
     */
    public final boolean getKey2LineRight() { return boolValue(this.key2LineRight); }
    public final void setKey2LineRight(String v) {  this.key2LineRight = v; }

	public final String getKey3Url() { return key3Url;}
    public final void setKey3Url(String key3Url) {
        this.key3Url = key3Url;
    }

	public final boolean getKey3LineAbove() { return boolValue(this.key3LineAbove); }
    public final void setKey3LineAbove(String v) {  this.key3LineAbove = v; }

	public final boolean getKey3LineBelow() { return boolValue(this.key3LineBelow); }
    public final void setKey3LineBelow(String v) {  this.key3LineBelow = v; }

    public final String getKey4Url() { return key4Url;}
    public final void setKey4Url(String key4Url) {
        this.key4Url = key4Url;
    }

	public final boolean getKey4LineAbove() { return boolValue(this.key4LineAbove); }
    public final void setKey4LineAbove(String v) {  this.key4LineAbove = v; }

	public final boolean getKey4LineBelow() { return boolValue(this.key4LineBelow); }
    public final void setKey4LineBelow(String v) {  this.key4LineBelow = v; }

	public final boolean getKey4LineRight() { return boolValue(this.key4LineRight); }
    public final void setKey4LineRight(String v) {  this.key4LineRight = v; }

	/**
	 * Key 5 has a full set of accessors: title, icon, URL, type and all three line flags.
	 */
	public final String getKey5Title() { return key5Title; }
	public final void setKey5Title(String s) {  this.key5Title = s ; }

	public final String getKey5Icon() { return key5Icon; }
	public final void setKey5Icon(String key5Icon) {  this.key5Icon = key5Icon ; }

	public final String getKey5Url() { return key5Url;}
    public final void setKey5Url(String key5Url) {
        this.key5Url = key5Url;
    }

	public final String getKey5Type() { return key5Type; }
	public final void setKey5Type(String s) {  this.key5Type = s ; }


	public final boolean getKey5LineAbove() { return boolValue(this.key5LineAbove); }
    public final void setKey5LineAbove(String v) {  this.key5LineAbove = v; }

	public final boolean getKey5LineBelow() { return boolValue(this.key5LineBelow); }
    public final void setKey5LineBelow(String v) {  this.key5LineBelow = v; }

	public final boolean getKey5LineRight() { return boolValue(this.key5LineRight); }
    public final void setKey5LineRight(String v) {  this.key5LineRight = v; }

	/**
	 * Key 6 follows the same layout as key 5.
	 */
	public final String getKey6Title() { return key6Title; }
	public final void setKey6Title(String s) {  this.key6Title = s ; }

	public final String getKey6Icon() { return key6Icon; }
	public final void setKey6Icon(String key6Icon) {  this.key6Icon = key6Icon ; }

	public final String getKey6Url() { return key6Url; }
	public final void setKey6Url(String key6Url) { this.key6Url = key6Url; }
	
	public final String getKey6Type(){ return key6Type;}
    public final void setKey6Type(String key6Type) { this.key6Type = key6Type; }

	public final boolean getKey6LineAbove() { return boolValue(this.key6LineAbove); }
    public final void setKey6LineAbove(String key6LineAbove) { this.key6LineAbove = key6LineAbove; }

	public final boolean getKey6LineBelow() { return boolValue(this.key6LineBelow); }
    public final void setKey6LineBelow(String lineBelow) {this.key6LineBelow = lineBelow;}

	public final boolean getKey6LineRight() { return boolValue(this.key6LineRight); }
    public final void setKey6LineRight(String key6LineRight) {this.key6LineRight = key6LineRight;}

	/**
	 * The key 7 and key 8 accessors are not final, unlike most accessors in this class, so a
	 * subclass can override them.
	 */
	public String getKey7Title() { return key7Title; }
	public void setKey7Title(String key7Title) {this.key7Title = key7Title;}

	public String getKey7Icon() { return key7Icon; }
	public void setKey7Icon(String key7Icon) {this.key7Icon = key7Icon;}

	public String getKey7Url() { return key7Url; }
	public void setKey7Url(String key7Url) {this.key7Url = key7Url;}

	public String getKey7Type() {return key7Type; }
	public void setKey7Type(String key7Type) {this.key7Type = key7Type;}

	public boolean getKey7LineAbove() {return boolValue(this.key7LineAbove); }
	public void setKey7LineAbove(String key7LineAbove) {this.key7LineAbove = key7LineAbove;}

	public boolean getKey7LineBelow() { return boolValue(this.key7LineBelow); }
	public void setKey7LineBelow(String key7LineBelow) {this.key7LineBelow = key7LineBelow;}

	public boolean getKey7LineRight() {	return boolValue(this.key7LineRight);}
	public void setKey7LineRight(String key7LineRight) {
		this.key7LineRight = key7LineRight;
	}

	public String getKey8Title(){return key8Title;}
	public void setKey8Title(String key8Title){this.key8Title = key8Title;}

	public String getKey8Icon(){return key8Icon;}
	public void setKey8Icon(String key8Icon){this.key8Icon = key8Icon;}

	public String getKey8Url(){return key8Url;}
	public void setKey8Url(String key8Url){this.key8Url = key8Url;}

	public String getKey8Type(){return key8Type;}
	public void setKey8Type(String key8Type){this.key8Type = key8Type;}

	/**
	 * Key 8 line flags are also read through boolValue, so an unset flag reads as false.
	 */
	public boolean getKey8LineAbove(){return boolValue(this.key8LineAbove);}
	public void setKey8LineAbove(String key8LineAbove){this.key8LineAbove = key8LineAbove;}

	public boolean getKey8LineBelow(){return boolValue(this.key8LineBelow);}
	public void setKey8LineBelow(String key8LineBelow){this.key8LineBelow = key8LineBelow;}

	public boolean getKey8LineRight(){return boolValue(this.key8LineRight);}
	public void setKey8LineRight(String key8LineRight){this.key8LineRight = key8LineRight;}
    
    /**
     * The sck accessors store and return plain strings, with no conversion or check.
     */
    public final String getSck10Title() { return sck10Title; }
    public final void setSck10Title(String s) {  this.sck10Title = s; }

    public final String getSck10Type() { return sck10Type; }
    public final void setSck10Type(String s) {  this.sck10Type = s; }
    
    public final String getSck10Url() { return sck10Url; }
    public final void setSck10Url(String s) {  this.sck10Url = s; }

    public final String getSck11Title() { return sck11Title; }
    public final void setSck11Title(String s) {  this.sck11Title = s ; }

    public final String getSck11Type() { return sck11Type; }
    public final void setSck11Type(String s) {  this.sck11Type = s; }
    
    public final String getSck11Url() { return sck11Url; }
    public final void setSck11Url(String s) {  this.sck11Url = s ; }
    
    public final String getSck12Title() { return sck12Title; }
    public final void setSck12Title(String s) {  this.sck12Title = s ; }

    public final String getSck12Type() { return sck12Type; }
    public final void setSck12Type(String s) {  this.sck12Type = s ; }
    
    public final String getSck12Url() { return sck12Url; }
    public final void setSck12Url(String s) {  this.sck12Url = s ; }
    
	@Override
	public final String toString() {
		return "AppDefaults{" +
				"Ver='" + Version + '\'' +
				", AC='" + appCode + '\'' +
				", pfxx='" + prefix + '\'' +
				", FN='" + fullname + '\'' +
				", SR='" + serverroot + '\'' +
				", nbCol='" + navBarColour + '\'' +
				", nbText='" + navBarTextColour + '\'' +
				", nbBut='" + navBarButtonColour + '\'' +
				", theme='" + theme + '\'' +
				", appStyle=" + appStyle +
				", s10Tit='" + sck10Title + '\'' +
				", s10Typ='" + sck10Type + '\'' +
				", s10Url='" + sck10Url + '\'' +
				", s11Tit='" + sck11Title + '\'' +
				", s11Typ='" + sck11Type + '\'' +
				", s11Url='" + sck11Url + '\'' +
				", s12Tit='" + sck12Title + '\'' +
				", s12Typ='" + sck12Type + '\'' +
				", s12Url='" + sck12Url + '\'' +
				'}';
	}

	/**
	 * A second full-name field, independent of fullname.
	 */
	public final String getFullname2() {
		return fullname2;
	}

	public final void setFullname2(String fullname2) {
		this.fullname2 = fullname2;
	}

    public final String getAppDomain() { return this.appDomain; }
    /**
     * Not final, unlike getAppDomain, so a subclass can change how the domain is stored.
     */
    public void setAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    /**
     * Not final, although its setter is.
     */
    public String getAddress1() {
		return address1;
	}

    public final void setAddress1(String address1) {
        this.address1 = address1;
    }

    public final String getAddress2() {
		return address2;
	}

    public final void setAddress2(String address2) {
        this.address2 = address2;
    }

    /**
     * Reads contactNo, not contactno. The two phone fields are set and read independently.
     */
    public final String getContactNo() {
		return contactNo;
	}

    public final void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public final String getContactEmail() {
		return contactEmail;
	}

    public final void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public final String getProfilePrompt1() { return this.ProfilePrompt1; }
    public final void setProfilePrompt1(String prompt) {
        this.ProfilePrompt1 = prompt;
     }

	/**
	 * Returned as the raw string. Unlike the nav bar colours, no conversion through Common.toRGB
	 * happens here.
	 */
	public final String getMenuBarColour() {
		return menuBarColour;
	}

	public final void setMenuBarColour(String menuBarColour) {
		this.menuBarColour = menuBarColour;
	}

	public void setUpdateBuild(int v) {}

	/**
	 * V6 colour strings are stored and returned unchanged, with no int form offered.
	 */
	public final String getPushListV6TextColour() { return pushListV6TextColour; }
	public final void setPushListV6TextColour(String pushListV6TextColour) { this.pushListV6TextColour = pushListV6TextColour; }

	public final String getMenuButtonV6BgColour() { return menuButtonV6BgColour; }
	public final void setMenuButtonV6BgColour(String menuButtonV6BgColour) { this.menuButtonV6BgColour = menuButtonV6BgColour; }
}
