/*
 * Reads share and login settings from an XML asset on a single background thread and stores them.
 * Per-platform share switches, order ids and login ids go into the WeChat, QQ and Sina models
 * persisted through HetShareDBHelper. Login-method switches go into PreferenceUtils.
 * loadConfigAsync queues parseConfig, which resets to default models at START_DOCUMENT, lets each
 * start tag override fields, then saves the models. A missing asset stores the defaults and
 * enables third-party, phone and email login instead.
 */
package com.calsalio.share.helper;

import android.content.Context;
import android.text.TextUtils;

import com.calsalio.share.db.HetShareDBHelper;
import com.calsalio.share.model.config.QQShareModel;
import com.calsalio.share.model.config.SinaShareModel;
import com.calsalio.share.model.config.WXShareModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 站内分享配置信息解析类
 *
 * @see #parseConfig()
 */
public class ShareConfigLoader {

    //微信分享方式的节点
    private static final String WECHAT_NAME = "WeChat";
    //微信朋友圈的节点
    private static final String WECHAT_MOMENTS_NAME = "WechatMoments";
    //微博分享的节点
    private static final String SINA_WEIBO_NAME = "SinaWeibo";
    //QQ分享的节点
    private static final String QQ_NAME = "QQ";
    //QQ空间分享的节点
    private static final String QZONE_NAME = "QZone";

    //行为节点的"是否开启登录"的属性key
    private static final String DO_LOGIN_ATTR = "doLogin";
    //行为节点的"登录的顺序id"的属性key
    private static final String LOGIN_ID_ATTR = "loginId";

    /**
     * Set by initParser; if the factory throws, xmlParser stays null and parseConfig throws
     * NullPointerException, which loadConfigAsync prints.
     */
    private XmlPullParserFactory xmlFactory;
    //xml解析器
    private XmlPullParser xmlParser;

    //弹起分享列表内各种分享方式对应的对象
    private SinaShareModel sinaModel;
    private WXShareModel wxModel;
    private QQShareModel qqModel;
    private Context context;
    //线程池
    private ExecutorService executor;


    private static ShareConfigLoader instance;

    public ShareConfigLoader(Context context){
        this.context = context;
        if(executor == null)
            executor = Executors.newSingleThreadExecutor();

        initParser();

    }

    private void initParser() {
        try {
            xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            xmlParser = xmlFactory.newPullParser();
        }catch (XmlPullParserException e){
            e.printStackTrace();
        }
    }

    public static ShareConfigLoader getInstance(Context context){

        if(instance == null){
            synchronized (ShareConfigLoader.class){
                if(instance == null){
                    instance = new ShareConfigLoader(context);
                }
            }
        }

        return instance;
    }

    /**
     * 外界调用  异步
     */
    public void loadConfigAsync(){

        // The single thread runs tasks one at a time in submission order, so repeated calls
        // re-parse in sequence, each overwriting the stored values. Exceptions are printed, not
        // rethrown, so the caller never learns of a failure.
        if(executor != null){
            executor.execute(new Runnable(){

                @Override
                public void run() {

                    try{
                        parseConfig();
                    }catch (IOException e){
                        e.printStackTrace();
                    }catch (XmlPullParserException e1){
                        e1.printStackTrace();
                    }catch (Exception e2){
                        e2.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void parseConfig() throws IOException, XmlPullParserException{

        // A missing asset makes open throw an IOException. The default configuration is
        // applied in that case.
        InputStream is;
        try {
            is = context.getResources().getAssets().open("hetLoginSDKConfigs.xml");
        } catch (IOException e) {
            is = null;
        }
        // With no asset, defaults are saved and parsing is skipped.
        if(is == null){
            //这里处理XML没找到的情况
            useDefaultConfig();
            return;
        }

        try {
        // Thrown inside the try so the finally block still closes the stream.
        if(xmlParser == null) {
            throw new NullPointerException("the XmlPullParser cannot be null,make sure that you have invoked the getInstance().");
        }

        xmlParser.setInput(is, "UTF-8");

        int eventType = xmlParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT){

            switch (eventType){
                // Creating and saving defaults here ensures the models exist before handleTag
                // dereferences them, and clears values left by an earlier run.
                case XmlPullParser.START_DOCUMENT:
                    initDefaultModels();
                    break;
                case  XmlPullParser.START_TAG:
                    String tag = xmlParser.getName();
                    handleTag(tag);
                    break;
                default:
                    break;
            }
            // Attributes are read only at START_TAG events; text and end tags are skipped.
            eventType = xmlParser.next();
        }
        // Runs only after the whole document parses; if parsing throws, the defaults saved by
        // initDefaultModels stay in the database.
        saveModels();
        } finally {
            is.close();
        }
    }


    private void saveModels() {

        QQShareModel qqModel2 = qqModel;
        WXShareModel wxModel2 = wxModel;
        SinaShareModel sinaModel2 = sinaModel;

        HetShareDBHelper.saveModel(context,qqModel2);
        HetShareDBHelper.saveModel(context,wxModel2);
        HetShareDBHelper.saveModel(context,sinaModel2);

    }

    /**
     * 当解析XML未找到的时候，使用默认的配置信息
     */
    private void useDefaultConfig(){

        // The two other login prefs, userRegisterNotSetUserMessage and userAccountAndSmsCode, are
        // not written here, so they read false through getBoolean.
        initDefaultModels();
        //第三方登录（微信，微博，QQ）是否开启
        PreferenceUtils.putBoolean(context, "useThirdAccount", true);
        //手机号登录是否开启
        PreferenceUtils.putBoolean(context, "userPhone", true);
        //邮箱登录方式是否开启
        PreferenceUtils.putBoolean(context, "userEmail", true);
    }

    /**
     * Default order ids: moments 0, WeChat 1, QZone 2, QQ 3, Sina 4. Login ids: WeChat 0, Sina 1,
     * QQ 2. QQ login starts disabled. The models are saved right away.
     */
    private void initDefaultModels() {
        wxModel = new WXShareModel();
        qqModel = new QQShareModel();
        sinaModel = new SinaShareModel();

        wxModel.setDoShare(true);
        wxModel.setDoMomentsShare(true);
        wxModel.setDoLogin(true);
        //0,代表朋友圈
        wxModel.setMomentsOrderId("0");
        //1,代表微信
        wxModel.setWxOrderId("1");
        wxModel.setWxLoginId("0");


        qqModel.setDoShare(true);
        qqModel.setDoQQZoneShare(true);
        qqModel.setDoQQLogin(false);
        //2，代表qq空间
        qqModel.setQqZoneOrderId("2");
        //3，代表qq
        qqModel.setQqOrderId("3");
        qqModel.setQqLoginId("2");

        sinaModel.setDoShare(true);
        sinaModel.setDoLogin(true);
        sinaModel.setShareId("4");
        sinaModel.setSinaLoginId("1");

        HetShareDBHelper.saveModel(context, qqModel);
        HetShareDBHelper.saveModel(context, wxModel);
        HetShareDBHelper.saveModel(context, sinaModel);

    }

    /**
     * 标签解析逻辑
     * @param tag 当前标签名
     */
    private void handleTag(String tag){

        if(TextUtils.isEmpty(tag))
            return;
        if(tag.equals("Phone")){

            // Boolean.parseBoolean is true only for "true" in any case; a missing attribute is
            // null and gives false, so a Phone tag without it disables phone login.
            String value = xmlParser.getAttributeValue(null,"isSupportPhone");
            PreferenceUtils.putBoolean(context, "userPhone", Boolean.parseBoolean(value));
        } else if(tag.equals("Email")){

            String value = xmlParser.getAttributeValue(null,"isSupportEmail");
            PreferenceUtils.putBoolean(context, "userEmail", Boolean.parseBoolean(value));
        }else if(tag.equals("RegisterNotSetUserMessage")){

            String value = xmlParser.getAttributeValue(null,"isRegisterNotSetUserMessage");
            PreferenceUtils.putBoolean(context, "userRegisterNotSetUserMessage", Boolean.parseBoolean(value));
        }else if(tag.equals("AccountAndSmsCode")){

            String value = xmlParser.getAttributeValue(null,"isSupportAccountAndSmsCode");
            PreferenceUtils.putBoolean(context, "userAccountAndSmsCode", Boolean.parseBoolean(value));
        }else if(tag.equals("ThirdPlatform")){

            String value = xmlParser.getAttributeValue(null,"isSupportThirdPlatform");
            PreferenceUtils.putBoolean(context, "useThirdAccount", Boolean.parseBoolean(value));
        }else {
            String shareId = null;
            String doShare = null;
            String doLogin = null;
            String loginId = null;

            // The four attributes are read only for the five platform tags. Any other tag leaves
            // them null, matches no branch below and is ignored.
            if(tag.equals(WECHAT_NAME) || tag.equals(WECHAT_MOMENTS_NAME) || tag.equals(SINA_WEIBO_NAME)
                    || tag.equals(QQ_NAME)  || tag.equals(QZONE_NAME)){

                shareId = xmlParser.getAttributeValue(null,"shareId");
                doShare = xmlParser.getAttributeValue(null,"doShare");
                doLogin = xmlParser.getAttributeValue(null,"doLogin");
                loginId = xmlParser.getAttributeValue(null,"loginId");

            }

            // A missing or empty shareId or loginId falls back to the same default as
            // initDefaultModels, but a missing doShare or doLogin becomes false. Example: a bare
            // WeChat tag gives order 1 and login 0, with share and login both off.
            if(tag.equals(WECHAT_NAME)){
                shareId = TextUtils.isEmpty(shareId)?"1":shareId;
                wxModel.setWxOrderId(shareId);
                wxModel.setDoShare(Boolean.parseBoolean(doShare));
                wxModel.setDoLogin(Boolean.parseBoolean(doLogin));
                loginId = TextUtils.isEmpty(loginId)?"0":loginId;
                wxModel.setWxLoginId(loginId);
            }else if (tag.equals(WECHAT_MOMENTS_NAME)){
                // Moments and QZone read only shareId and doShare; any doLogin or loginId on them
                // is ignored.
                wxModel.setDoMomentsShare(Boolean.parseBoolean(doShare));
                shareId = TextUtils.isEmpty(shareId)?"0":shareId;
                wxModel.setMomentsOrderId(shareId);
            }else if(tag.equals(SINA_WEIBO_NAME)){
                shareId = TextUtils.isEmpty(shareId)?"4":shareId;
                sinaModel.setShareId(shareId);
                sinaModel.setDoShare(Boolean.parseBoolean(doShare));
                sinaModel.setDoLogin(Boolean.parseBoolean(doLogin));
                loginId = TextUtils.isEmpty(loginId)?"1":loginId;
                sinaModel.setSinaLoginId(loginId);
            }else if(tag.equals(QQ_NAME)){
                shareId = TextUtils.isEmpty(shareId)?"3":shareId;
                qqModel.setQqOrderId(shareId);
                qqModel.setDoShare(Boolean.parseBoolean(doShare));
                qqModel.setDoQQLogin(Boolean.parseBoolean(doLogin));
                loginId = TextUtils.isEmpty(loginId)?"2":loginId;
                qqModel.setQqLoginId(loginId);
            }else if(tag.equals(QZONE_NAME)){
                shareId = TextUtils.isEmpty(shareId)?"2":shareId;
                qqModel.setQqZoneOrderId(shareId);
                qqModel.setDoQQZoneShare(Boolean.parseBoolean(doShare));
            }

        }


    }



    /**
     * Tasks already queued still finish. Once the executor is shut down, a later loadConfigAsync
     * call is rejected by execute with RejectedExecutionException.
     */
    private void shutdown(){
        if(executor != null){
            if(!executor.isShutdown()){
                executor.shutdown();
            }
        }
    }
}
