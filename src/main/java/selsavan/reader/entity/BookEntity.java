/*
 * ORMLite-mapped row of tbl_book_info describing one book. BIdNo is the primary key, and every
 * other column is a String holding a code or a count, such as name, author, state, image, clicks,
 * price and type. Accessor names often differ from the field they touch; for example getIdNo and
 * setBId both use BIdNo. Match getters to setters by the field they use, not by their names.
 * Nothing here parses or checks a value.
 */
package selsavan.reader.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 类的描述定义了书本籍的简要信息（价格，作者，阅读次数等）
 */
@DatabaseTable(tableName = "tbl_book_info")
public class BookEntity implements Serializable{
    //书的编号
    @DatabaseField(id = true)
    private String BIdNo;
    //书的名字编号
    @DatabaseField
    private String BNameCode;
    //书的作者编号
    @DatabaseField
    private String BAuthorNameCode;
    //书的简要信息编号
    @DatabaseField
    private String BSimpleDescrCode;

    /**
     * Reached through getBstate and setBstate. ORMLite names the column after this field by
     * default, so renaming the field changes the table.
     */
    @DatabaseField
    private String BStateCode;
    /**
     * Set by the five-argument constructor or by setBImageCode, and read by getImageCode.
     */
    @DatabaseField
    private String BImageCode;

    /**
     * Written by setBAnnouncerCode and read by getAnnouncerNameCode.
     */
    @DatabaseField
    private String BAnnouncerNameCode;
    @DatabaseField
    private String BAuthorSimpleDescrCode;
    @DatabaseField
    private String BAnnouncerSimpleDescrCode;
    @DatabaseField
    private String BAddDate;
    /**
     * Day, week and month click counts are stored as text, so the caller must parse them before
     * doing arithmetic or a numeric sort.
     */
    @DatabaseField
    private String BDayClick;
    @DatabaseField
    private String BWeekClick;
    @DatabaseField
    private String BMonthClick;
    @DatabaseField
    private String BHotNo;
    @DatabaseField
    private String BCriticalNo;
    @DatabaseField
    private String BVoteNo;
    /**
     * Written by setBAudioTimeLong and read by getAudioTimeScaleNo.
     */
    @DatabaseField
    private String BAudioTimeScaleNo;
    @DatabaseField
    private String BPriceNo;
    @DatabaseField
    private String BDownTimes;
    //书被买次数
    @DatabaseField
    private String BBoughtTimes;

    /**
     * Category code, exposed as getBCatType and setBCatType.
     */
    @DatabaseField
    private String BBooktypeCode;
    @DatabaseField
    private String BAudioDownNo;
    @DatabaseField
    private String BPTypeNo;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows it reads, so this one
     * must stay.
     */
    public BookEntity() {
        super();
    }

    /**
     * Fills only the id, name, author, short-description and image fields. The other columns stay
     * null until their setters are called.
     */
    public BookEntity(String  BId, String  BName, String  BAuthor, String  BSimples,String  BImageCode) {
        super();
        this.BIdNo = BId;
        this.BNameCode = BName;
        this.BAuthorNameCode = BAuthor;
        this.BSimpleDescrCode = BSimples;
        this.BImageCode = BImageCode;
    }

    /**
     * Returns the primary key that setBId writes. ORMLite locates the stored row by this value.
     */
    public String getIdNo() {
        return BIdNo;
    }
    public void setBId(String  BId) {
        this.BIdNo = BId;
    }
    /**
     * getNameCode pairs with setBName, and both use BNameCode.
     */
    public String getNameCode() {
        return BNameCode;
    }
    public void setBName(String BName) {
        this.BNameCode = BName;
    }

    public String getBstate() {
        return BStateCode;
    }

    public void setBstate(String Bstate) {
        this.BStateCode = Bstate;
    }

    /**
     * getAuthorNameCode pairs with setBAuthor, and getSimpleDescrCode pairs with setBSimples.
     */
    public String getAuthorNameCode() {
        return BAuthorNameCode;
    }
    public void setBAuthor(String BAuthor) {
        this.BAuthorNameCode = BAuthor;
    }
    public String getSimpleDescrCode() {
        return BSimpleDescrCode;
    }
    public void setBSimples(String BSimples) {
        this.BSimpleDescrCode = BSimples;
    }
    public String getImageCode() {
        return BImageCode;
    }
    public void setBImageCode(String BImageCode) {
        this.BImageCode = BImageCode;
    }

    public String getAnnouncerNameCode() {
        return BAnnouncerNameCode;
    }

    public void setBAnnouncerCode(String BAnnouncerCode) {
        this.BAnnouncerNameCode = BAnnouncerCode;
    }

    /**
     * The author and announcer description accessors use *SimplesCode names, while their fields
     * are named *SimpleDescrCode.
     */
    public String getBAuthorSimplesCode() {
        return BAuthorSimpleDescrCode;
    }

    public void setBAuthorSimplesCode(String BAuthorSimplesCode) {
        this.BAuthorSimpleDescrCode = BAuthorSimplesCode;
    }

    public String getBAnnouncerSimplesCode() {
        return BAnnouncerSimpleDescrCode;
    }

    public void setBAnnouncerSimplesCode(String BAnnouncerSimplesCode) {
        this.BAnnouncerSimpleDescrCode = BAnnouncerSimplesCode;
    }

    public String getBAddDate() {
        return BAddDate;
    }

    public void setBAddDate(String BAddDate) {
        this.BAddDate = BAddDate;
    }

    /**
     * The click accessors are named BClickNum*, while the fields are BDayClick, BWeekClick and
     * BMonthClick.
     */
    public String getBClickNumDay() {
        return BDayClick;
    }

    public void setBClickNumDay(String BClickNumDay) {
        this.BDayClick = BClickNumDay;
    }

    public String getBClickNumWeek() {
        return BWeekClick;
    }

    public void setBClickNumWeek(String BClickNumWeek) {
        this.BWeekClick = BClickNumWeek;
    }

    public String getBClickNumMonth() {
        return BMonthClick;
    }

    public void setBClickNumMonth(String BClickNumMonth) {
        this.BMonthClick = BClickNumMonth;
    }

    /**
     * Hot, critical and vote counts use *Num accessors over *No fields; for example getBCritNum
     * reads BCriticalNo.
     */
    public String getBHotNum() {
        return BHotNo;
    }

    public void setBHotNum(String BHotNum) {
        this.BHotNo = BHotNum;
    }

    public String getBCritNum() {
        return BCriticalNo;
    }

    public void setBCritNum(String BCritNum) {
        this.BCriticalNo = BCritNum;
    }

    public String getBVoteNum() {
        return BVoteNo;
    }

    public void setBVoteNum(String BVoteNum) {
        this.BVoteNo = BVoteNum;
    }

    public String getAudioTimeScaleNo() {
        return BAudioTimeScaleNo;
    }

    public void setBAudioTimeLong(String BAudioTimeLong) {
        this.BAudioTimeScaleNo = BAudioTimeLong;
    }

    public String getBPriceNum() {
        return BPriceNo;
    }

    public void setBPriceNum(String BPriceNum) {
        this.BPriceNo = BPriceNum;
    }

    /**
     * BDownTimes is exposed as getBDownNum and setBDownNum, and BBoughtTimes as getBBoughtNum and
     * setBBoughtNum.
     */
    public String getBDownNum() {
        return BDownTimes;
    }

    public void setBDownNum(String BDownNum) {
        this.BDownTimes = BDownNum;
    }

    public String getBBoughtNum() {
        return BBoughtTimes;
    }

    public void setBBoughtNum(String BBoughtNum) {
        this.BBoughtTimes = BBoughtNum;
    }

    public String getBCatType() {
        return BBooktypeCode;
    }

    public void setBCatType(String BCatType) {
        this.BBooktypeCode = BCatType;
    }

    public String getBAudioDownNo() {
        return BAudioDownNo;
    }

    public void setBAudioDownNo(String BAudioDownNo) {
        this.BAudioDownNo = BAudioDownNo;
    }

    /**
     * BPTypeNo is exposed under the name BPType, without its No suffix.
     */
    public String getBPType() {
        return BPTypeNo;
    }

    public void setBPType(String BPType) {
        this.BPTypeNo = BPType;
    }
}
