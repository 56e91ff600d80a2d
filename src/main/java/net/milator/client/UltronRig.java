/*
 * Poses a humanoid model for the construct entity in one of three forms chosen by its kind: a
 * plain core (kind 0), a hovering drone (kind 1), or a standing figure (any other kind). The
 * animation entry point resets the parts and then either delegates to dronePose or sets a simple
 * stance. In both cases it finishes with details, which toggles the mask, cannons and chest
 * plates. copy instead mirrors a player model's limbs and reads those details from a bit set. The
 * root's uniform scale shrinks while the entity boots.
 */
package net.milator.client;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.milator.UltronConstruct;

public final class UltronRig extends HierarchicalModel<UltronConstruct>{
	public final ModelPart root;
	public final ModelPart head;
	public final ModelPart body;
	public final ModelPart leftArm;
	public final ModelPart rightArm;
	public final ModelPart leftLeg;
	public final ModelPart rightLeg;
	public final ModelPart core;

	/**
	 * Caches the main child parts once, so later posing never looks them up by name except for the
	 * small detail parts.
	 */
	public UltronRig(boolean slim){
		root=UltronModels.bake(slim);
		head=root.m_171324_("head");
		body=root.m_171324_("body");
		leftArm=root.m_171324_("left_arm");
		rightArm=root.m_171324_("right_arm");
		leftLeg=root.m_171324_("left_leg");
		rightLeg=root.m_171324_("right_leg");
		core=root.m_171324_("core");
	}

	@Override public ModelPart m_142109_(){return root;}

	/**
	 * Opens the two chest plates symmetrically, at plus and minus 0.18 yaw, when either the chest
	 * or the core is open. The ring spins linearly with age, 0.025 per tick.
	 */
	public void details(boolean mask,boolean cannons,boolean chestOpen,boolean coreOpen,float age){
		for(ModelPart arm:new ModelPart[]{leftArm,rightArm}){
			ModelPart cannon=arm.m_171324_(arm==leftArm?"cannon_left":"cannon_right");
			// Puts each cannon back at full height and no offset; dronePose overrides this
			// afterwards to slide the cannons in.
			cannon.f_104201_=0;cannon.f_233554_=1;
		}
		head.m_171324_("mask").f_104207_=mask;
		ModelPart rc=rightArm.m_171324_("cannon_right"),lc=leftArm.m_171324_("cannon_left");
		lc.f_104207_=rc.f_104207_=cannons;
		float door=chestOpen||coreOpen?0.18F:0;
		float open=chestOpen||coreOpen?-0.18F:0;
		body.m_171324_("chest_left").f_104204_=door;
		body.m_171324_("chest_right").f_104204_=open;
		body.m_171324_("reactor").f_104205_=0;
		core.m_171324_("core_ring").f_104204_=age*0.025F;
	}

	/**
	 * Copying the player's limb poses must happen before details, so the detail toggles sit on the
	 * copied pose.
	 */
	public void copy(PlayerModel<?> source,boolean mask,int flags,float age){
		root.f_233555_=root.f_233554_=root.f_233553_=1;
		core.f_104207_=false;
		head.f_104207_=body.f_104207_=leftArm.f_104207_=rightArm.f_104207_=leftLeg.f_104207_=rightLeg.f_104207_=true;
		head.m_104315_(source.f_102808_);body.m_104315_(source.f_102810_);
		leftArm.m_104315_(source.f_102812_);rightArm.m_104315_(source.f_102811_);
		leftLeg.m_104315_(source.f_102814_);rightLeg.m_104315_(source.f_102813_);
		// Bits 8 or 16 show the cannons, bit 2 opens the chest and bit 4 the core. For example,
		// flags 6 opens both plates and leaves the cannons hidden.
		details(mask,(flags&24)!=0,(flags&2)!=0,(flags&4)!=0,age);
	}

	/// Returns the root and every main part to its initial pose.
	void reset(){
		root.m_233569_();
		for(ModelPart part:new ModelPart[]{head,body,leftArm,rightArm,leftLeg,rightLeg,core})part.m_233569_();
	}

	public void dronePose(float age,float flight,float bank,float rotation,float yaw,float pitch,float fireStrength,float aim,boolean sleeping,boolean left){
		// Resetting first keeps rotations from the previous frame from building up, because every
		// later line writes absolute values.
		reset();
		core.f_104207_=false;
		head.f_104207_=body.f_104207_=leftArm.f_104207_=rightArm.f_104207_=leftLeg.f_104207_=rightLeg.f_104207_=true;
		// Bobs by up to 0.17 units, fading to none at full flight (flight 1).
		root.f_104201_=sleeping?0:Mth.m_14031_(age*0.09F)*0.17F*(1-flight);
		root.f_104205_=bank;root.f_104203_=rotation;
		head.f_104204_=yaw*0.017453292F;
		head.f_104203_=sleeping?0.32F:pitch*0.017453292F-rotation;
		float propeller=Mth.m_14031_(age*0.075F)*0.035F;
		leftArm.f_104203_=0.12F+flight*0.5F+propeller;
		rightArm.f_104203_=0.12F+flight*0.5F-propeller;
		leftArm.f_104205_=0.13F+flight*0.12F;rightArm.f_104205_=-leftArm.f_104205_;
		leftLeg.f_104203_=0.12F+flight*0.24F+propeller;
		rightLeg.f_104203_=0.18F+flight*0.24F-propeller;
		leftLeg.f_104205_=0.035F;rightLeg.f_104205_=-0.035F;
		if(aim>0&&!sleeping){
			leftArm.f_104203_=Mth.m_14179_(aim,leftArm.f_104203_,-0.8F-rotation);
			rightArm.f_104203_=Mth.m_14179_(aim,rightArm.f_104203_,-0.8F-rotation);
			ModelPart arm=left?leftArm:rightArm;
			// Recoil peaks halfway through the firing countdown. With fireStrength clamped to 8, a
			// value of 4 gives sin(pi/2)*0.16 = 0.16, while 8 or 0 gives none.
			float recoil=fireStrength>0?Mth.m_14031_((8-Mth.m_14036_(fireStrength,0,8))/8*3.1415927F)*0.16F:0;
			arm.f_104203_=Mth.m_14179_(aim,arm.f_104203_,-1.5707964F+pitch*0.017453292F-rotation-recoil);
			arm.f_104204_=Mth.m_14036_(yaw*0.017453292F,-0.55F,0.55F);
			arm.f_104205_=left?0.04F:-0.04F;
		}
		// Sleeping overrides any aim pose that was set above.
		if(sleeping){
			leftArm.f_104203_=rightArm.f_104203_=0.08F;leftArm.f_104205_=0.045F;rightArm.f_104205_=-0.045F;
			leftLeg.f_104203_=rightLeg.f_104203_=0;
		}
		details(true,aim>0.1F&&!sleeping,false,false,age);
		for(ModelPart arm:new ModelPart[]{leftArm,rightArm}){
			ModelPart cannon=arm.m_171324_(arm==leftArm?"cannon_left":"cannon_right");
			// The cannons grow with aim and slide up as they grow. At aim 0.25 the scale is 0.25
			// and the offset is 8*(1-0.25) = 6.
			cannon.f_233554_=Mth.m_14036_(aim,0,1);
			cannon.f_104201_=8*(1-cannon.f_233554_);
		}
	}

	@Override
	public void m_6973_(UltronConstruct entity,float swing,float amount,float age,float yaw,float pitch){
		// This is the fraction of the current tick already elapsed, clamped to 0..1, and it is
		// passed to the entity's interpolating getters.
		float vanish=Mth.m_14036_(age-entity.f_19797_,0,1);
		if(entity.kind()==1)
			dronePose(age+entity.m_19879_()*7,entity.thrust(vanish),entity.bank(vanish),entity.lean(vanish),yaw,pitch,Math.max(0,entity.firing()-vanish),entity.engagement(vanish),entity.sleeping()||entity.boot()>0,entity.leftCannon());
		else{
			reset();
			boolean humanoid=entity.kind()!=0;
			head.f_104207_=body.f_104207_=leftArm.f_104207_=rightArm.f_104207_=leftLeg.f_104207_=rightLeg.f_104207_=humanoid;
			core.f_104207_=!humanoid;
			head.f_104204_=yaw*0.017453292F;head.f_104203_=pitch*0.017453292F;
			leftArm.f_104203_=rightArm.f_104203_=0.2F;leftArm.f_104205_=0.08F;rightArm.f_104205_=-0.08F;
			details(true,false,false,false,age);
		}
		// Scales the root from 0.2 up to 1 as boot counts down, over 50 ticks for drones and 80
		// otherwise. For example, a drone with boot 25 draws at 0.2+0.8*0.5 = 0.6.
		root.f_233555_=root.f_233554_=root.f_233553_=0.2F+0.8F*(1-Math.min(1,entity.boot()/(entity.kind()==1?50F:80F)));
	}
}
