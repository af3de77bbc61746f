/*
 * Fetches configuration from an Apollo config service over HTTP and writes it over the SDK's local
 * settings. init resolves the app id, service address, cluster and namespace from local
 * properties, environment variables and EnvUtils. initValues then requests the namespace through
 * doRequest, keeps its "configurations" object in the shared config field and hands it to
 * applyConfig, which passes the value of each key named in PropertiesInit to InitExcuValue. Later
 * init calls only reapply the cached config, and getConfig reads that same cache.
 */
package com.allerio.sdk.properties;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ApolloUtil {

    static Logger logger = Logger.getLogger(ApolloUtil.class);

    /**
     * ENV stays null when the address comes from the apollo.meta environment variable, since the
     * environment is resolved only on the fallback path.
     */
    private static String ENV, APP_ID, APOLLO_META, APOLLO_CLUSTER, APOLLO_NAMESPACE;

    /**
     * The "configurations" object of the last successful fetch; null until initValues succeeds, so
     * getConfig must not be called before that.
     */
    private static JSONObject config;

    // 标记是否初始化成功过
    private static volatile boolean IS_INITED = false;


    /**
     * Double-checked init on the volatile IS_INITED; a thread that sees it true also sees the loaded
     * config.
     */
    public static void init() {
        if (!IS_INITED) {
            synchronized (ApolloUtil.class) {
                if (!IS_INITED) {
                    // 读取环境变量
                    try {

                       
                         // Read from the local properties only, since Apollo is not loaded yet; a
                         // blank id throws and is caught below.
                         APP_ID = PropertiesValue.getProperties(PropertiesInit.appId);

                        if (StringUtils.isBlank(APP_ID)) {
                            throw new IllegalArgumentException("app.id is invalid");
                        }

                        // 先从操作系统环境变量中取Apollo配置后台地址
                        APOLLO_META                 = System.getenv("apollo.meta");

                        if (StringUtils.isBlank(APOLLO_META)) {
                            // 如果环境变量中未配置Apollo配置后台地址，就按当前环境从配置文件中取

                            ENV                         = EnvUtils.getEnv().toString().toLowerCase();
                            // Looks up "<env>.meta" for the lower-cased environment, e.g. Env.PRO
                            // gives "pro.meta", and falls back to the local apollo.meta entry when
                            // that key is blank.
                            APOLLO_META                 = PropertiesValue.getProperties(ENV + ".meta", PropertiesValue.getProperties(PropertiesInit.apolloMeta));

                        }

                        if (StringUtils.isBlank(APOLLO_META)) {
                            throw new IllegalArgumentException(String.format("%s.meta and apollo.meta is invalid", ENV));
                        }

                        APOLLO_CLUSTER              = PropertiesValue.getProperties(PropertiesInit.apolloCluster,"default");
                        APOLLO_NAMESPACE            = PropertiesValue.getProperties(PropertiesInit.apolloNamespace,"application");
                        logger.info("加载Apollo环境配置：ENV:" + ENV + ",APP_ID:" + APP_ID + ",APOLLO_META:" + APOLLO_META
                                + ",APOLLO_CLUSTER:" + APOLLO_CLUSTER + ",APOLLO_NAMESPACE:" + APOLLO_NAMESPACE);

                        // 加载配置
                        initValues();
                        // Set only after the fetch and apply both succeed; any failure is printed
                        // and leaves the flag false, so the next init call retries from scratch.
                        IS_INITED = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        IS_INITED = false;
                    }
                }
            }
        } else {
            // 已加载过：本地配置刚被重新加载，再写入已取得的Apollo配置，使其仍覆盖本地配置
            try {
                applyConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
     private static void initValues(){
        String result = doRequest();
        try{
            JSONObject jsonObject = JSONObject.parseObject(result);
            // The response must carry a "configurations" object; if it is missing, toString throws
            // and the catch turns it into a RuntimeException, which init catches.
            String configurations = jsonObject.get("configurations").toString();
            config = JSONObject.parseObject(configurations);
            applyConfig();
           logger.info("加载Apollo配置成功："+config.keySet());
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException("加载Apollo配置失败");
        }

    }

    /**
     * Writes the fetched configuration into PropertiesValue.
     */
    private static void applyConfig() throws Exception {
            Class<?> clazz = Class.forName(PropertiesInit.class.getName());
            PropertiesInit bean = new PropertiesInit();
            Field[] fs=clazz.getDeclaredFields();
            Map<String, String> mapValues=new HashMap<>();
               // Each PropertiesInit field holds a key name, e.g. ackCorePoolSize holds
               // "ack.core.pool.size"; the Apollo value for that key is stored under the field
               // name, which InitExcuValue matches against PropertiesValue field names.
               for (Field field : fs) {
                        field.setAccessible(true);
                        String key = field.get(bean).toString();//获取配置项名
                        String value = getConfig(key);
                        mapValues.put(field.getName(), value);
			}
            // A key absent from Apollo leaves the local value in place, unless the field has a
            // built-in default in InitExcuValue, which then replaces it.
            InitExcuValue.initvalues(mapValues);
    }
    private static String doRequest() {
        // Builds <meta>/configs/<appId>/<cluster>/<namespace>, e.g. with the defaults
        // .../configs/<appId>/default/application.
        String url = APOLLO_META + "/configs/" + APP_ID + "/" + APOLLO_CLUSTER + "/" + APOLLO_NAMESPACE;
        BufferedReader in = null;
        String result = "";
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            //连接地址超时10秒
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setDoInput(true);
            // 设置请求方式
            httpURLConnection.setRequestMethod("GET");
            //设置请求格式
            httpURLConnection.setRequestProperty("accept", "*/*");
            //Keep-Alive 如果客户端与服务端之间的连接设置有Keep-Alive ，则客户端使用该请求头会要求server端对改链接进行保持，不然就会断掉
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + "<token>");

            // Only the connect timeout is set, so reading the response waits without limit.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //获得服务器响应的所有内容
                in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                String line;
                //循环读取流
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } else {
                // Not an IOException, so it passes the catch below; the finally block still runs.
                throw new RuntimeException("获取Apollo配置失败：responseCode " + responseCode);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("获取Apollo配置失败");
        } finally {
            try {
                //关闭流
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    public static String getConfig(String key, String df) {
        String value = getConfig(key);
        if (StringUtils.isBlank(value)) {
            return df;
        }
        return value;
    }

    public static String getConfig(String key) {
        Object o = config.get(key);
        return o == null ? null : o.toString();
    }
}
