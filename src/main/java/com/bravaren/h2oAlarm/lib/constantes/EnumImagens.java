package com.bravaren.h2oAlarm.lib.constantes;

import com.bravaren.h2oAlarm.lib.R;

import java.util.Random;

/**
 * Enumeração para trocar as imagens exibidas na tela do alarme
 * 
 *
 */
public enum EnumImagens {
   
   /**
    * Every constant joins the random draw, so adding one here adds it to the pool with equal
    * chance.
    */
   AGUA1(R.drawable.agua1), AGUA2(R.drawable.agua2), AGUA3(R.drawable.agua3), AGUA4(R.drawable.agua4), 
   AGUA5(R.drawable.agua5), AGUA6(R.drawable.agua6), AGUA7(R.drawable.agua7), AGUA8(R.drawable.agua8), 
   AGUA9(R.drawable.agua9), AGUA10(R.drawable.agua10);
   
   private int id;
   
   private EnumImagens(int id) {
      setId(id);
   }
   
   /**
    * Retornar de forma aleatória uma imagem a ser utilizada na tela do alarme
    * 
    * @return o id do recurso de imagem sorteado
    */
   public static int getIdAleatorio() {
      // The bound is the constant count, so the index is always 0 to 9 for the ten images.
      int index = new Random().nextInt(EnumImagens.values().length);
      
      return EnumImagens.values()[index].getId();
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }
}
