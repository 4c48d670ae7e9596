/*
 * Collects a request's host, path and parameters. The host starts as AppGlobalHost.getHost(), and
 * setPath either replaces it with a full URL or appends to it. addParam puts pairs into a TreeMap,
 * so keys stay sorted and a repeated key keeps its last value. build2 hands back that map.
 */
package com.calsalio.thirdlogin.config;

import android.net.Uri;

import com.calsalio.basic.constact.AppGlobalHost;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBuilder
{
    /**
     * Sorted by key, so appendQuery writes b=2 and a=1 as ?a=1&b=2.
     */
    private TreeMap<String, String> params = new TreeMap<String, String>();
    private String host;
    private boolean useHttps;
    private String path;


    public RequestBuilder()
    {
        this.host = null;
        this.useHttps = false;
        this.path = null;
        this.host = AppGlobalHost.getHost();
    }

    public RequestBuilder setPath(String path)
    {
        this.path = path;
        if (path.startsWith("http://") || path.startsWith("https://"))
        {
            host = path;
        }
        else
        {
            host = host + path;
        }
        return this;
    }

    public RequestBuilder addParam(String key, String value)
    {
        if (this.params == null)
        {
            this.params = new TreeMap();
        }

        this.params.put(key, value);
        return this;
    }

    public RequestBuilder setHttps(boolean useHttps)
    {
        this.useHttps = useHttps;
        return this;
    }

    private String appendQuery(String url, Map<String, String> queries)
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);

        urlBuilder.append("?");
        for (Iterator<String> it = queries.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();


            // Keys and values are written as given, without encoding; a null value is written as
            // the text null.
            urlBuilder.append(key).append("=").append(queries.get(key));

            if (it.hasNext())
            {
                urlBuilder.append("&");
            }
        }

        return urlBuilder.toString();
    }

    private String buildUrl()
    {
        if (!host.contains("://"))
        {
            if (useHttps)
            {
                host = "https://" + host;
            }
            else
            {
                host = "http://" + host;
            }
        }

        Uri.Builder builder = Uri.parse(host).buildUpon();

        return builder.build().toString();
    }

    /**
     * Returns the builder's own map, so later addParam calls change what the caller holds.
     */
    public TreeMap build2()
    {
        ensureParams();

        appendQuery(host, params);
        return params;
    }

    private RequestBuilder ensureParams()
    {
        if (this.params == null)
        {
            this.params = new TreeMap();
        }
        return this;
    }

    private void sendJson(String url, String json)
    {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json);

    }
}
