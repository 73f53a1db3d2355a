/*
 * Holds image load settings: a cache budget (2,097,152, which ImageLoader measures in pixel
 * counts), a decode width and height of 60 by 60, a local or network mode, and an ordered filter
 * list whose class names form an effect string.
 */
package com.synetec.rainbow.resource;

public class Config {
	public static final int LOCAL_MODE = 0;
	public static final int NETWORK_MODE = 1;
	public int cacheSize = 1024 * 1024 *2;
	public int width = 60;
	public int height = 60;
	public int createMode = NETWORK_MODE;
	private  EffectFilter[] filters = null;
	private String effect = "";
	public void setFilter(EffectFilter...filters){
		this.filters = filters;
		// Filters named Blur then Round give "effect=BlurRound"; until this is called the string
		// stays empty.
		effect = "effect=";
		for(EffectFilter f:filters){
			effect += f.getClass().getSimpleName();
		}
	}
	
	public EffectFilter[] getFilters(){
		return this.filters;
	}
	
	public String effects(){
		return effect;
	}
	
	@Override
	public Config clone(){
		Config model = new Config();
		model.cacheSize = cacheSize;
		model.width = width;
		model.height = height;
		model.createMode = createMode;
		if(filters != null){
			EffectFilter[] fls = new EffectFilter[filters.length];
			for(int i = 0 ; i < fls.length; i++){
				// Each filter is replaced by a fresh instance, and setFilter rebuilds an identical
				// effect string for the copy.
				fls[i] = filters[i].newInstance();
			}
			model.setFilter(fls);
		}
		return model;
	}
}
