/*
 * Copies a map of configuration values into the static String fields of PropertiesValue by
 * matching field names, filling blank values from built-in defaults.
 */
package com.allerio.sdk.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InitExcuValue {
    
    /**
    * 将map中获取到的值得value设置到配置文件定义的属性中
    */
    public static void initvalues(Map<String, String> mapValues) {
		try {
			// 通过反射获取类字段
			Field[] fields = PropertiesValue.class.getDeclaredFields();

			// Fields that are not static Strings, and map entries whose names match no field, are
			// ignored; any reflection error is printed and stops the loop, leaving the remaining
			// fields unchanged.
			for (Field field : fields) {
                // 判断是否静态字段并且为String类型（其他类型数据需要转换，这里不用）
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
					// 获取字段名及其对应的值
                    String fieldName = field.getName();
                    String fieldValue = mapValues.get(fieldName);
                    // 值为空时使用默认值
					if(StringUtils.isBlank(fieldValue)){
                        fieldValue=changeDefaultValue(fieldName);
                    }
                    // A blank value with no default leaves the field as it was, so a later call
                    // cannot clear it; for a static field the object passed to set is ignored.
                    if (fieldValue != null) {
                        // 两个参数，第一个代表修改的字段属于哪个对象，第二个代表值
                        field.set(field.get(PropertiesValue.class.getName()), fieldValue);
                    }
					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * 获取默认值
     * @param fieldName
     * @return
     */
    private static String changeDefaultValue(String fieldName) {
        // Returns null for names not listed here, e.g. serverIp or clientKey, which therefore have
        // no default; numeric defaults are kept as strings such as "50".
        String fieldValue=null;
        if(fieldName.equals("websocketEndpoint")){
            fieldValue="endpointWisely";
        }else if(fieldName.equals("ackCorePoolSize")){
            fieldValue="50";
        }else if(fieldName.equals("ackMaxPoolSize")){
            fieldValue="1000";
        }else if(fieldName.equals("ackPoolQueueSize")){
            fieldValue="30";
        } else if(fieldName.equals("ackBatchMaxSize")){
            fieldValue="1000";
        } else if(fieldName.equals("ackBatchMinSize")){
            fieldValue="100";
        } else if(fieldName.equals("ackBatchInitialSize")){
            fieldValue="500";
        } else if(fieldName.equals("ackBatchIncreaseSize")){
            fieldValue="100";
        } else if(fieldName.equals("ackPollDelayTime")){
            fieldValue="3";
        } else if(fieldName.equals("ackBatchSendSize")){
            fieldValue="100";
        } else if(fieldName.equals("clusterType")){
            fieldValue="FAIL_FAST";
        } else if(fieldName.equals("clusterRetry")){
            fieldValue="3";
        } 
        return fieldValue;
    }
}
