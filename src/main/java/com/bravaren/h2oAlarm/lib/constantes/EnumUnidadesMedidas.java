/*
 * Describes the weight and volume units the app handles, each pairing a display-name string
 * resource, an abbreviation, a conversion factor and a Locale; getEnumBySigla maps a stored
 * abbreviation back to its constant.
 */
package com.bravaren.h2oAlarm.lib.constantes;

import com.bravaren.h2oAlarm.lib.R;

import java.util.Locale;

/**
 * Enumeração para os tipos de unidades de medidas de Peso e Volume que serão tratadas pelo aplicativo
 */
public enum EnumUnidadesMedidas {
   
   KG(R.string.unidade_kilo, "kg", 1f, "pt", "BR"), 
   LB(R.string.unidade_libra, "lb", 0.45361963f, "en", "US"), 
   ML(R.string.unidade_mililitro, "ml", 1f, "pt", "BR"), 
   US_GAL(R.string.unidade_galao_us, "gal[US]", 0.000264172f, "en", "US"),
   US_OZ(R.string.unidade_onca_us, "oz[US]", 0.0338135f, "en", "US"),
   UK_OZ(R.string.unidade_onca_uk, "oz[UK]", 0.0351951f, "en", "UK");
   
   private int idStringNome;
   
   private String sigla;
   
   private Locale locale;
   
   private float fator;
   
   /**
    * The Locale is built from the language and country codes, so UK_OZ gets new Locale("en", "UK")
    * and KG gets new Locale("pt", "BR").
    */
   EnumUnidadesMedidas(int idStringNome, String sigla, float fator, String idioma, String pais) {
      setIdStringNome(idStringNome);
      setSigla(sigla);
      setFator(fator);
      setLocale(new Locale(idioma, pais));
   }
   
   /**
    * Scans constants in declaration order and returns the first whose abbreviation matches
    * ignoring case, so "GAL[us]" yields US_GAL; an unknown abbreviation returns null, and a null
    * argument throws NullPointerException.
    */
   public static EnumUnidadesMedidas getEnumBySigla(String sigla) {
      EnumUnidadesMedidas[] list = EnumUnidadesMedidas.values();
      for (int i = 0; i < list.length; i++) {
         if (sigla.equalsIgnoreCase(list[i].getSigla())) {
            
            return list[i];
         }
      }
      
      return null;
   }
   
   public float getFator() {
      return fator;
   }

   public void setFator(float fator) {
      this.fator = fator;
   }

   public int getIdStringNome() {
      return idStringNome;
   }
   public void setIdStringNome(int idStringNome) {
      this.idStringNome = idStringNome;
   }
   public String getSigla() {
      return sigla;
   }
   public void setSigla(String sigla) {
      this.sigla = sigla;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }
}
