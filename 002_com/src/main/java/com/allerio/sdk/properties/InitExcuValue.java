package com.allerio.sdk.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Copies values by field name, so PropertiesValue fields must share names with PropertiesInit
 * fields.
 */
public class InitExcuValue {
    
    /**
    * 将map中获取到的值得value设置到配置文件定义的属性中
    */
    public static void initvalues(Map<String, String> mapvaleus) {
		try {
			// 通过反射获取类字段
			Field[] fields = PropertiesValue.class.getDeclaredFields();

			// Only static String fields are filled, which also excludes the Properties field.
			for (Field field : fields) {
                // 判断是否静态字段并且为String类型（其他类型数据需要转换，这里不用）
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
					// 获取字段名及其对应的值
                    String filename = field.getName();
                    String filevalue = mapvaleus.get(filename);
                    // 值为空时使用默认值
					if(StringUtils.isBlank(filevalue)){
                        // A blank value is replaced only for the keys listed in
                        // changeDefaultValue; other fields keep their earlier value.
                        filevalue=changeDefaultValue(filename);
                    }
                    // Null means no default exists; skipping keeps any value already set by an
                    // earlier load.
                    if (filevalue != null) {
                        // 两个参数，第一个代表修改的字段属于哪个对象，第二个代表值
                        field.set(field.get(PropertiesValue.class.getName()), filevalue);
                    }
					
				}
			}

		} catch (Exception e) {
			// Reflection failures are only printed, so remaining fields may stay unset.
			e.printStackTrace();
		}
    }
    /**
     * 获取默认值
     * @param filename
     * @return
     */
    private static String changeDefaultValue(String filename) {
        // Defaults are strings; consumers must parse numbers, e.g. "50" core threads and "1000"
        // max.
        String filevalue=null;
        if(filename.equals("websocketEndpoint")){
            filevalue="endpointWisely";
        }else if(filename.equals("ackCorePoolSize")){
            filevalue="50";
        }else if(filename.equals("ackMaxPoolSize")){
            filevalue="1000";
        }else if(filename.equals("ackPoolQueueSize")){
            filevalue="30";
        } else if(filename.equals("ackBatchMaxSize")){
            filevalue="1000";
        } else if(filename.equals("ackBatchMinSize")){
            filevalue="100";
        } else if(filename.equals("ackBatchInitialSize")){
            filevalue="500";
        } else if(filename.equals("ackBatchIncreaseSize")){
            filevalue="100";
        } else if(filename.equals("ackPollDelayTime")){
            filevalue="3";
        } else if(filename.equals("ackBatchSendSize")){
            filevalue="100";
        } else if(filename.equals("clusterType")){
            filevalue="FAIL_FAST";
        } else if(filename.equals("clusterRetry")){
            filevalue="3";
        } 
        return filevalue;
    }
}
