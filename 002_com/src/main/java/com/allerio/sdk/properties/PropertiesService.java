/*
 * Loads the SDK settings: reads SDKConfig.properties into PropertiesValue.properties, collects the
 * value of every key named in PropertiesInit, and lets InitExcuValue set the PropertiesValue
 * fields. When apollo.bootstrap.enabled is "true" it then calls ApolloUtil.init, so Apollo values
 * are applied after, and take precedence over, the local ones. Errors are printed, not rethrown.
 */
package com.allerio.sdk.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 使用此类初始化本地配置文件中的属性和Apollo配置的属性
 *
 */
public class  PropertiesService {
	private static Logger logger = Logger.getLogger(PropertiesService.class);


	/**
	 * 加载属性配置文件
	 */
	public static void initProperties() {
		try {
			//获取配置文件相关配置
			PropertiesValue.properties = loadlocalhostproperties();
			//通过反射获取属性
			Class<?> clazz = Class.forName(PropertiesInit.class.getName());
			PropertiesInit bean= new PropertiesInit();
			Field[] fs=clazz.getDeclaredFields();
			Map<String, String> mapValues=new HashMap<>();
			//循环取属性的值
			for (Field field : fs) {
				if(!field.isSynthetic()){//跳过编译器生成的字段
					field.setAccessible(true);
					String name=field.getName();//获取字段名
					String key=field.get(bean).toString();//获取配置项名
					// Reads only the local file; Apollo values are applied afterwards by
					// ApolloUtil.init.
					String value=PropertiesValue.getProperties(key,false);//获取字段值
					
					// Writes the key back into the same static field, so the field's value is
					// unchanged; the object argument is ignored for static fields.
					field.set(bean.getClass(), key);//将key值设置为属性的值
					mapValues.put(name, value);//将属性名和属性的值装入到map
				}
			}
			
			InitExcuValue.initvalues(mapValues);//将配置值写入PropertiesValue
			if("true".equals(PropertiesValue.getProperties(PropertiesInit.apolloBootstrapEnabled))){
				// 加载Apollo配置
				ApolloUtil.init();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取系统默认配置文件
	 * @return
	 * @throws IOException
	 */
	private static Properties loadlocalhostproperties() throws IOException {
		 InputStream inputStream;	
		 try {
			//用流读取本地文件 SDKConfig.properties 文件
			inputStream = new FileInputStream(new File(System.getProperty("user.dir") + "/SDKConfig.properties"));
		} catch (FileNotFoundException e) {
			logger.info(e.getMessage());
			//读取类路径下的 SDKConfig.properties 文件
			inputStream = PropertiesService.class.getClassLoader().getResourceAsStream("SDKConfig.properties");
		}
		Properties properties = new Properties();
		// If neither file exists the stream is null and load throws NullPointerException; the
		// stream is closed after loading.
		try (InputStream in = inputStream) {
			properties.load(in);
		}
		return properties;
	}

	
}
