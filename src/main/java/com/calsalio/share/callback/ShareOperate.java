package com.calsalio.share.callback;

import com.calsalio.share.model.CommonShareBaseBean;
import com.calsalio.share.model.CommonShareMusic;
import com.calsalio.share.model.CommonShareTextOnly;
import com.calsalio.share.model.CommonShareVideo;
import com.calsalio.share.model.CommonShareWebpage;

/**
 * Sends a share bean to its platform; the object is that platform's SDK handle (IWXAPI, Tencent or
 * IWeiboShareAPI). ShareDispatcher is the implementation.
 */
public interface ShareOperate {
    void shareText(CommonShareTextOnly textOnly, Object object);

    void share(CommonShareBaseBean base, Object object);

    void shareWebpage(CommonShareWebpage webpage, Object object);

    void shareMusic(CommonShareMusic music, Object object);

    void shareVideo(CommonShareVideo video, Object object);
}
