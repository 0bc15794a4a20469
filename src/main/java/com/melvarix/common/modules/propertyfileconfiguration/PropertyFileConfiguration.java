/*
 * Loads key/value settings from a properties file once, at construction, and answers lookups from
 * the loaded Properties table. A missing path or a directory leaves the table empty. The shared
 * INSTANCE reads ats.properties, relative to the process working directory, when the class is
 * initialized, and it is the object the module supplies as the application's AtsConfiguration.
 */
package com.melvarix.common.modules.propertyfileconfiguration;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.exceptions.ExceptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class PropertyFileConfiguration implements AtsConfiguration
{
   private static final String DEFAULT_CONFIGURATION_FILE = "ats.properties";

   public static final PropertyFileConfiguration INSTANCE = new PropertyFileConfiguration(DEFAULT_CONFIGURATION_FILE);

   /**
    * Snapshot of the String keys, taken at the end of the constructor, in Hashtable enumeration
    * order rather than file order.
    */
   private final List<String> propertyNames;
   private final Properties properties;

   public PropertyFileConfiguration(final String fileName)
   {
      propertyNames = new ArrayList<String>();
      properties = new Properties();

      final File file = new File(fileName);
      if (file.exists() && !file.isDirectory())
      {
         try
         {
            final InputStream inputStream = new FileInputStream(file);
            try
            {
               properties.load(inputStream);
            }
            finally
            {
               inputStream.close();
            }
         }
         catch (final IOException ex)
         {
            // A read failure is reported to the exception manager instead of being thrown from the
            // constructor.
            ExceptionManager.INSTANCE.raiseUnhandled(ex);
         }
      }

      final Enumeration<Object> reader = properties.keys();

      while (reader.hasMoreElements())
      {
         final Object key = reader.nextElement();
         if (key instanceof String)
         {
            propertyNames.add((String)key);
         }
      }
   }

   @Override
   public String getProperty(final String key, final String defaultValue)
   {
      return properties.getProperty(key, defaultValue);
   }

   @Override
   public String getProperty(final String key)
   {
      return properties.getProperty(key);
   }

   @Override
   public Iterable<String> getPropertyNames()
   {
      return propertyNames;
   }
}
