package com.bravaren.h2oAlarm.lib.constantes;

import com.bravaren.h2oAlarm.lib.R;

import java.util.Random;

/**
 * Enumeração para trocar o efeito sonoro ou músicas do app
 * 
 *
 */
public enum EnumEfeitosSonoros {
   
   
   /**
    * Every constant joins the random draw, so adding one here adds it to the pool with equal
    * chance.
    */
   ABERTURA1(R.raw.abertura1), ABERTURA2(R.raw.abertura2), PONDO_LIQUIDO1(R.raw.pondo_liquido1), 
   PONDO_LIQUIDO2(R.raw.pondo_liquido2), PONDO_LIQUIDO3(R.raw.pondo_liquido3), PONDO_LIQUIDO4(R.raw.pondo_liquido4), 
   VIDRO1(R.raw.vidro1), VIDRO2(R.raw.vidro2), VIDRO3(R.raw.vidro3);
   
   
   private int id;
   
   private EnumEfeitosSonoros(int id) {
      setId(id);
   }
   
   /**
    * Retornar de forma aleatória um efeito sonoro a ser utilizado
    * 
    * @return o id do recurso de áudio sorteado
    */
   public static int getEfeitoAleatorio() {
      // The bound is the constant count, so the index is always 0 to 8 for the nine sounds.
      int index = new Random().nextInt(EnumEfeitosSonoros.values().length);
      
      return EnumEfeitosSonoros.values()[index].getId();
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }
}
