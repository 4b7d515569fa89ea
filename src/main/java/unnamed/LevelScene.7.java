package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * LevelScene - gameplay scene: moves the player's car and hands out pooled
 * scene-graph nodes for the other cars and items.
 */
final class LevelScene extends Scene {

	private static final int[] scratchC = new int[2];
	public static final Transform identityTransform = new Transform();
	private static int frameCounter;
	private int wheelAngle = 0;
	private final int edgeThreshold = (canvas.getScreenWidth() >> 1) - (canvas.getScreenWidth() >> 2);
	private boolean freeRoam = true;
	private Car target;
	private World world;
	private Transform cameraTransform2;
	private Image2D overlayImage;
	private Image2D[] g_Textures2;
	private int deltaMs;
	public static int fps;
	private int g_Floats3Sub = 0;
	public static int currentSpeed = 0;
	private byte sceneMode;
	private byte sceneSubMode;
	private int a_PoolIndexA;
	private int a_DecorTimerA;
	private int g_Floats3Ctr;
	private int trackType;
	public static int[] contC;
	private int velocity;
	private int spiralFrame;
	private int driftTimer;
	private Node frontNode;
	private Node backNode;
	private Group brakeLights;
	private Group reverseLights;
	private Animator lowerFrame;
	public Animator a_SpotLightA;
	private Group[] poolDElem = new Group[2];
	private Node gaugeNodeA;
	private Node gaugeNodeB;
	private Node gaugeNodeC;
	private Node gaugeNodeD;
	private Node[] g_ObservNode;
	private Car player;
	private Car[] actors;
	public static int g_SunEffects1;
	public static int g_HudDimension;
	public static int g_RowThreshold;
	private byte[] itemTypes;
	public int trageMax;
	public int trageY;
	private int playerPos;
	private int trageDistance;
	private int progressTimer;
	private Node[][] gridNodes;
	private Node headNode;
	private Node baseNode;
	private Node roofNode;
	private Node frameNode;
	private Node mainNode;
	private Node trimNode;
	private boolean b_ObstacleMinSpeed;
	private Node[] spriteNodes;
	private Node[][] typedPool;
	private boolean[] typedPoolInUse;
	private int[] typedPoolKinds;
	private Node[][] basePool;
	private boolean[] basePoolInUse;
	private Node[][] overlayPool;
	private boolean[] overlayPoolInUse;
	private int baseLevel;
	private int itemCount;
	public int g_Ints0;
	private static boolean f_Spinning;
	public boolean b_ProgressMax;

	//movePlay
	private void updateSpin(int deltaTime) {
		if (f_Spinning) {
			deltaTime <<= 2;
		}
		int t_t = deltaTime << 6;
		Car pe = player;
		spiralFrame = FixedMath
				.normalize(FixedMath.atan2(pe.getDirX(), pe.getDirY()));
		int s22 = (playerPos - trageDistance);
		int targetError = (trageDistance == 0) ? 200 : 80;
		if (s22 < 0)
			targetError = -targetError;
		int correction = FixedMath.mul(targetError, deltaTime << 16);
		if ((targetError > 0 && correction > s22)
				|| (targetError < 0 && correction < s22))
			correction = s22;
		trageDistance += correction;
		int j = trageDistance + pe.getPitchAngle();
		driftTimer = FixedMath.normalize(spiralFrame + j);
		Node[] children = pe.getNodes();
		identityTransform.setIdentity();
		GameCanvas.rotateNode(children[1], FixedMath.sin(driftTimer), 0, 65536);
		progressTimer += FixedMath.mul(deltaTime, pe.getSpeedScale()) << 9;
		int t17 = progressTimer;
		// body sway from three cosine harmonics
		int t15 = FixedMath.cos(t17);
		t15 = FixedMath.mul(t15, FixedMath.cos(t17 * 3));
		t15 = FixedMath.mul(t15, FixedMath.cos(t17 / 5)) >> 8;
		int t16;
		if (pe.hasFlag(2048L)) {
			t16 = FixedMath.mul(t15, 131072);
		} else {
			t16 = FixedMath.mul(t15, 65536 - player.getPaintLevel());
		}
		GameCanvas.offsetNode(children[0], pe.getOffsetX(), 0,
				pe.getOffsetZ());
		GameCanvas.translateTransform(identityTransform, 0,
				(pe.getLateralOffset() + t16), 0);
		GameCanvas.rotateTransform(identityTransform,
				FixedMath.sin(pe.getYawAngle()), 65536, 0, 0);
		if (!pe.isPassive()) {
			int t22 = pe.getSwayOffset() + pe.getBodyHeight();
			GameCanvas.rotateTransform(identityTransform, FixedMath.sin(t22),
					0, 0, 65536);
			((Group) children[4]).setTransform(identityTransform);
		}
		int t18 = velocity;
		int t19;
		if (b_ProgressMax) {
			int intervalLen = (trageMax - trageY) >> 2;
			int j3 = FixedMath.mul(intervalLen, 0x140000);
			int t2b = FixedMath.sin(trageDistance);
			t18 = j3 - (t2b >> 1);
			t18 = Math.max(-3276800, Math.min(3276800, t18));
		} else {
			t19 = (player.getSpinState() == 0) ? 0x1E0000 : 0x0F0000;
			if (hasFlag(1)) {
				t18 = t18 + FixedMath.mul(0x640000, t_t);
				if (t18 > t19)
					t18 = t19;
			} else if (hasFlag(2)) {
				t18 = t18 - FixedMath.mul(0x640000, t_t);
				if (t18 < -t19)
					t18 = -t19;
			} else {
				if (t18 > 0) {
					t18 = t18 - FixedMath.mul(0x640000, t_t);
					if (t18 < 0)
						t18 = 0;
				} else {
					t18 = t18 + FixedMath.mul(0x640000, t_t);
					if (t18 > 0)
						t18 = 0;
				}
			}
		}
		GameCanvas.spinNodes(t18, children);
		velocity = t18;
		int t20 = FixedMath.div(pe.getPaintLevel(), 0x3333);
		if (t20 > 65536)
			t20 = 65536;
		t20 = -FixedMath.mul(0, t20);
		int pitchValue = -FixedMath.sin(j);
		Transform t23 = identityTransform;
		t23.setIdentity();
		GameCanvas.rotateTransform(t23, pitchValue, 0, 65536, 0);
		GameCanvas.rotateTransform(t23, t20, 65536, 0, 0);
		poolDElem[0].setTransform(t23);
		poolDElem[1].setTransform(t23);
	}
	public final void stop() {
		b_ObstacleMinSpeed = false;
	}
	//spawnCar
	private Car acquireSprite(int spriteCode, int slotId, int j1, int j2) {
		Car e = null;
		int ei = -1;
		for (int idx = 0; idx < actors.length; idx++) {
			if (!actors[idx].isFree()) {
				ei = idx;
				break;
			}
		}
		if (ei == -1 || !actors[ei].canAccept(spriteCode))
			return null;

		e = actors[ei];

		if (slotId != -1) {
			e.setLane(slotId);
		}

		if (e.isNew()) {
			GameCanvas game = canvas;
			ModelSource models = game.getModels();
			e.setBodyType(game.getBodyType());
			e.setTrimType(game.getTrimType());
			e.setRoofType(game.getRoofType());
			e.setWheelType(game.getWheelType());
			e.setSpoilerType(game.getSpoilerType());
			e.setExhaustType(game.getExhaustType());
			NodeFactory nf = game.getNodeFactory();
			e.setPaintHue(game.getPaintHue());
			e.setPaintSat(game.getPaintSat());
			e.setPaintLum(game.getPaintLum());
			Node[] carNodes;
			if (spriteNodes != null) {
				// the player's car nodes are built once and reused
				carNodes = spriteNodes;
				GameCanvas.prepareNodes(0, carNodes);
			} else {
				int t4 = e.getSlotIndex();
				Node car1 = gridNodes[t4][0];
				Node car2 = gridNodes[t4][1];
				short nodeIndex = game.getNodeId(t4);
				Node wheels = game.getModels().loadNode(nodeIndex);
				GameCanvas.setImage(wheels, models.loadImage(80));
				carNodes = game.buildCar(t4, car1, car2, wheels, null,
						baseNode, null, mainNode, trimNode,
						frameNode, null, null, true);
				spriteNodes = carNodes;
			}
			if (carNodes[28] != null) {
				Animator animator;
				if ((animator = e.getAnimator()) == null) {
					animator = nf.createAnimator();
					e.setAnimator(animator);
				}
				animator.node = carNodes[28];
				carNodes[28].setRenderingEnable(false);
				animator.reset();
				animator.play();
			}
			frontNode = carNodes[19];
			backNode = carNodes[20];
			Group g = null;
			if (carNodes[13] != null) {
				g = (Group) carNodes[13];
				g.setRenderingEnable(false);
			}
			brakeLights = g;

			Group g2 = null;
			if (carNodes[16] != null) {
				g2 = (Group) carNodes[16];
				g2.setRenderingEnable(false);
			}
			reverseLights = g2;
			lowerFrame = nf.createAnimator();
			lowerFrame.play(7, true, true);
			a_SpotLightA = nf.createAnimator();
			a_SpotLightA.play(7, true, false);
			g = (Group) carNodes[4];
			g.addChild(GameCanvas.wrapNode(gaugeNodeA));
			g.addChild(GameCanvas.wrapNode(gaugeNodeB));
			g.addChild(GameCanvas.wrapNode(gaugeNodeD));
			g.addChild(GameCanvas.wrapNode(gaugeNodeC));
			g2 = (Group) carNodes[7];
			g2.addChild(GameCanvas.wrapNode(poolDElem[0]));
			g2.addChild(GameCanvas.wrapNode(poolDElem[1]));

			e.setNodes(carNodes);
		} else if (e.kind == 5) {
			GameCanvas game = canvas;
			e.setBodyType(game.getBodyType());
			e.setTrimType(game.getTrimType());
			e.setRoofType(game.getRoofType());
			e.setWheelType(game.getWheelType());
			e.setSpoilerType(game.getSpoilerType());
			e.setExhaustType(game.getAccentType());

			Node[] wheelNodes = new Node[9];

			Node bodyNode = game.getModels().loadNode(773);
			Image2D bodyTex = game.getModels().loadImage(78);
			GameCanvas.setImage(bodyNode, bodyTex);

			Node partA = game.getModels().loadNode(1027);
			GameCanvas.setImage(partA, bodyTex);
			Node partB = game.getModels().loadNode(1028);
			GameCanvas.setImage(partB, bodyTex);

			Image2D partTex = game.getModels().loadImage(77);
			Node partC = game.getModels().loadNode(1031);
			GameCanvas.setImage(partC, partTex);

			Node partD = game.getModels().loadNode(1050);
			GameCanvas.setImage(partD, partTex);

			Group rootGroup = new Group();
			Group scaleGroup = new Group();
			Group bodyGroup = new Group();
			Group attachGroup = new Group();

			bodyGroup.addChild(bodyNode);
			scaleGroup.addChild(bodyGroup);
			rootGroup.addChild(scaleGroup);
			attachGroup.addChild(partD);

			wheelNodes[0] = rootGroup;
			wheelNodes[1] = scaleGroup;
			wheelNodes[2] = bodyGroup;
			wheelNodes[3] = bodyNode;
			wheelNodes[4] = partA;
			wheelNodes[5] = partB;
			wheelNodes[6] = partC;
			wheelNodes[8] = partD;
			wheelNodes[7] = attachGroup;
			GameCanvas.offsetNode(wheelNodes[4], 0, 393216, 0);
			GameCanvas.offsetNode(wheelNodes[5], -13107, 334233, -1058406);
			bodyGroup.addChild(partA);
			bodyGroup.addChild(partB);
			if (e.getVariant() == 1) {
				bodyGroup.addChild(partC);
			}
			bodyGroup.addChild(attachGroup);

			NodeFactory nf = game.getNodeFactory();
			if (wheelNodes[7] != null) {
				Animator animator;
				if ((animator = e.getAnimator()) == null) {
					animator = nf.createAnimator();
					e.setAnimator(animator);
				}
				animator.node = wheelNodes[7];
				wheelNodes[7].setRenderingEnable(false);
				animator.reset();
				animator.play();
			}
			GameCanvas.scaleNode(wheelNodes[1], 0.128f);

			GameCanvas.resetTransform((Transformable) wheelNodes[3]);
			GameCanvas.resetTransform((Transformable) wheelNodes[4]);
			GameCanvas.resetTransform((Transformable) wheelNodes[5]);
			GameCanvas.resetTransform((Transformable) wheelNodes[6]);
			GameCanvas.resetTransform((Transformable) wheelNodes[8]);
			e.setNodes(wheelNodes);
		} else if (e.hasFlag(1L)) {
			Car e_t = e;
			LevelScene lvlScene = this;
			GameCanvas game = lvlScene.canvas;
			e_t.setBodyType(game.getBodyType());
			e_t.setTrimType(game.getTrimType());
			e_t.setRoofType(game.getRoofType());
			e_t.setWheelType(game.getWheelType());
			e_t.setSpoilerType(game.getSpoilerType());
			e_t.setExhaustType(game.getAccentType());
			NodeFactory nf = game.getNodeFactory();
			e_t.setPaintHue(game.getPaintHue());
			e_t.setPaintSat(game.getPaintSat());
			e_t.setPaintLum(game.getPaintLum());

			int t4 = e.getSlotIndex();
			Node[] knds = null;
			if (!e.isFixed() && e.kind != 0x20) {
				if (e.hasFlag(4L)) {
					knds = lvlScene.takeOverlayNodes();
				} else {
					Node[] t_nds = lvlScene.takeBaseNodes();
					knds = t_nds;

					boolean lightsOn = e.getLightState() != 0;
					t_nds[21].setRenderingEnable(lightsOn);
					t_nds[22].setRenderingEnable(lightsOn);

					lightsOn = e.getLightState() != 1;
					t_nds[19].setRenderingEnable(lightsOn);
					t_nds[20].setRenderingEnable(lightsOn);
				}
			} else {
				knds = lvlScene.takeFromPool(t4);
			}
			if (knds[13] != null) {
				knds[13].setRenderingEnable(false);
			}
			if (knds[16] != null) {
				knds[16].setRenderingEnable(false);
			}
			if (knds[28] != null) {
				Animator animator;
				if ((animator = e.getAnimator()) == null) {
					animator = nf.createAnimator();
					e.setAnimator(animator);
				}
				animator.node = knds[28];
				knds[28].setRenderingEnable(false);
				animator.reset();
				animator.play();
			}
			e.setNodes(knds);
		} else if (e.hasFlag(4194304L)) {
			Car e_t = e;
			Node[] knds = new Node[2];
			Group nd4 = new Group();
			Group nd5 = new Group();
			nd4.addChild(nd5);
			knds[0] = nd4;
			knds[1] = nd5;
			e_t.setNodes(knds);
		} else if (e.hasFlag(68719476736L)) {
			Car e_t = e;
			LevelScene lvlScene = this;
			GameCanvas game = lvlScene.canvas;
			Node[] knds = new Node[4];
			Node nd3 = game.getModels().loadNode(1034);
			Image2D tex = game.getModels().loadImage(77);
			GameCanvas.setImage(nd3, tex);
			knds[3] = nd3;
			Node nd2 = game.getModels().loadNode(1033);
			GameCanvas.setImage(nd2, tex);
			knds[2] = nd2;
			Group nd4 = new Group();
			Group nd5 = new Group();
			nd4.addChild(nd5);
			nd5.addChild(knds[3]);
			nd5.addChild(knds[2]);
			knds[0] = nd4;
			knds[1] = nd5;
			GameCanvas.cullNodes(knds);
			e_t.setNodes(knds);
			LevelScene.showFront(knds);
		} else {
			Car e_t = e;
			LevelScene level = this;
			GameCanvas surface = level.canvas;
			Node[] skinNodes = new Node[2];
			int charID = e_t.getSkinIndex();
			charID = surface.getSkinSlot(charID);
			Node p6 = surface.getModels().loadNode(charID);
			Group nGrClone = new Group();
			Group grWheels = new Group();
			grWheels.addChild(p6);
			nGrClone.addChild(grWheels);
			GameCanvas.setImage(p6, level.overlayImage);
			skinNodes[0] = nGrClone;

			skinNodes[1] = grWheels;
			((Transformable) p6).setScale(0.1f, 0.1f, 0.1f);
			e_t.setNodes(skinNodes);
		}

		Node[] m = null;
		if ((m = e.getNodes()) != null && m[0] != null) {
			GameCanvas.setRenderFlags(m[0], 8);
			world.addChild(m[0]);
		}
		e.setPosition(j1, j2);

		{
			Car e_t = e;
			switch (spriteCode) {
			case 6:
				e_t.setShape((short) 1);
				break;
			default:
				break;
			}
		}
		if (e.isFixed() && j2 >= 0)
			e.activate();
		return e;
	}
	//removeCars
	public final void release(Car e) {
		Node[] ks = null;
		if ((ks = e.getNodes()) != null && ks[0] != null) {
			world.removeChild(ks[0]);
			if (e.hasFlag(1L) && e != player) {
				// give the nodes back to whichever pool they came from
				int kei = -1;
				LevelScene level = this;
				for (int idx = 0; idx < level.basePool.length; idx++) {
					if (ks == level.basePool[idx]) {
						kei = idx;
						break;
					}
				}
				if (kei != -1) {
					level.basePoolInUse[kei] = false;
					return;
				}
				for (int idx = 0; idx < level.typedPool.length; idx++) {
					if (ks == level.typedPool[idx]) {
						kei = idx;
						break;
					}
				}
				if (kei != -1) {
					level.typedPoolInUse[kei] = false;
					return;
				}
				for (int idx = 0; idx < level.overlayPool.length; idx++) {
					if (ks == level.overlayPool[idx]) {
						kei = idx;
						break;
					}
				}
				if (kei != -1) {
					level.overlayPoolInUse[kei] = false;
				}
				return;
			}
		}
	}
	//nodePools
	private void buildNodePools() {
		GameCanvas surface = canvas;
		int s = 0, t;
		int d7 = 0;
		byte[] shapes = canvas.getTypes();
		byte[] counts = canvas.getCounts();
		for (int idx = 0; idx < shapes.length; idx++) {
			if (shapes[idx] == 7
					|| shapes[idx] == 8)
				continue;
			d7 += counts[idx];
		}
		int[] p0_ss = canvas.getBackCars();
		s = d7 + p0_ss.length;
		int[] pe4 = surface.getFrontCars();
		s += pe4.length;
		Node[][] frontPool = new Node[s][];
		typedPool = frontPool;
		typedPoolInUse = new boolean[s];
		typedPoolKinds = new int[s];
		for (int c = 0; c < pe4.length; c++) {
			int idx = pe4[c];
			typedPoolKinds[c] = idx;
			Node car1 = gridNodes[idx][0];
			Node car2 = gridNodes[idx][1];
			Node wheels = gridNodes[idx][2];
			Node spoiler = baseNode;
			short nodeIndex = surface.getNodeId(idx);
			Node body = surface.getModels().loadNode(nodeIndex);
			GameCanvas.setImage(body, overlayImage);
			frontPool[c] = surface.buildCar(idx, car1, car2, body, wheels, spoiler, null, mainNode, this.trimNode, frameNode, null, null, true);
			typedPoolInUse[c] = false;
		}
		t = pe4.length;
		for (int c = 0; c < p0_ss.length; c++) {
			int idx = p0_ss[c];
			typedPoolKinds[t] = idx;
			Node car1 = gridNodes[idx][0];
			Node car2 = gridNodes[idx][1];
			Node wheels = gridNodes[idx][2];
			Node spoiler = baseNode;
			short nodeIndex = surface.getNodeId(idx);
			Node body = surface.getModels().loadNode(nodeIndex);
			GameCanvas.setImage(body, overlayImage);
			frontPool[t] = surface.buildCar(idx, car1, car2, body, wheels, spoiler, null, mainNode, this.trimNode, frameNode, null, null, true);
			typedPoolInUse[t] = false;
			t++;
		}
		for (int idx = 0; idx < shapes.length; idx++) {
			if (shapes[idx] == 7
					|| shapes[idx] == 8)
				continue;
			for (int c = 0; c < counts[idx]; c++) {
				byte rowIdx = shapes[idx];
				typedPoolKinds[t] = rowIdx;
				Node car1 = gridNodes[rowIdx][0];
				Node car2 = gridNodes[rowIdx][1];
				Node wheels = gridNodes[rowIdx][2];
				Node spoiler = baseNode;
				short nodeIndex = surface.getNodeId(rowIdx);
				Node body = surface.getModels().loadNode(nodeIndex);
				GameCanvas.setImage(body, overlayImage);
				frontPool[t] = surface.buildCar(rowIdx, car1, car2, body, wheels, spoiler, null, mainNode, this.trimNode, frameNode, null, null, true);
				typedPoolInUse[t] = false;
				t++;
			}
		}

		int p9s = itemCount;

		if (p9s > 0) {
			p9s = Math.max(2, p9s);
		}
		Node[][] p9cars = new Node[p9s][];
		overlayPool = p9cars;
		overlayPoolInUse = new boolean[p9cars.length];
		int eShape = 7;

		if (surface.getTrailerCount() > 0) {
			eShape = 8;
		}

		Node car1 = gridNodes[eShape][0];
		Node car2 = gridNodes[eShape][1];
		Node wheels = gridNodes[eShape][2];
		for (int c = 0; c < p9cars.length; c++) {
			p9cars[c] = surface.buildCar(eShape, car1, car2, null, wheels,
					this.baseNode, null, mainNode, this.trimNode, frameNode, null,
					eShape != 8 ? headNode : null,
					true);
			overlayPoolInUse[c] = false;
		}

		s = surface.getSlotCount() + GameCanvas.countItems(9, itemTypes) + (GameCanvas.countItems(10, itemTypes) + 1);
		Node[][] p12e = new Node[s][];
		basePool = p12e;
		basePoolInUse = new boolean[p12e.length];
		for (int j = 0; j < p12e.length; j++) {
			int eShape2 = Car.pickKind();
			car1 = gridNodes[eShape2][0];
			car2 = gridNodes[eShape2][1];
			wheels = gridNodes[eShape2][2];
			Node spoiler = roofNode;
			p12e[j] = surface.buildCar(eShape2, car1, car2,
					null, wheels, this.baseNode,
					spoiler, mainNode, this.trimNode, frameNode, null, null, false);
			basePoolInUse[j] = false;
		}
	}
	//acquireFromPool
	private Node[] takeFromPool(int kind) {
		int[] types = this.typedPoolKinds;
		for (int idx = 0; idx < typedPool.length; idx++) {
			if (types[idx] == kind && !typedPoolInUse[idx]) {
				typedPoolInUse[idx] = true;
				GameCanvas.prepareNodes(0, typedPool[idx]);
				return typedPool[idx];
			}
		}
		return null;
	}
	//acquireComposite
	private Node[] takeOverlayNodes() {
		for (int c = 0; c < overlayPool.length; c++) {
			if (!overlayPoolInUse[c]) {
				overlayPoolInUse[c] = true;
				GameCanvas.prepareNodes(0, overlayPool[c]);
				return overlayPool[c];
			}
		}
		return null;
	}
	private Node[] takeBaseNodes() {
		for (int c = 0; c < basePool.length; c++) {
			if (!basePoolInUse[c]) {
				basePoolInUse[c] = true;
				GameCanvas.prepareNodes(0, basePool[c]);
				return basePool[c];
			}
		}
		return null;
	}
	private int countFreeBase() {
		int d = 0;
		for (int idx = 0; idx < basePool.length; idx++) {
			d += (basePoolInUse[idx]) ? 0 : 1;
		}
		return d;
	}
	public static void showFront(Node[] elmentList) {
		elmentList[2].setRenderingEnable(true);
		elmentList[3].setRenderingEnable(false);
	}
	public static void showBack(Node[] elmentList) {
		elmentList[2].setRenderingEnable(false);
		elmentList[3].setRenderingEnable(true);
	}

	private final int scaledPower(int i1, int i2) {
		return FixedMath.mul(canvas.getValue(i1, i2), baseLevel);
	}

	private final int scaledSpeed(int i1, int i2) {
		return FixedMath.mul(canvas.getValue(i1, i2), baseLevel);
	}

	private int rawPower(int i1, int i2) {
		return canvas.getValue(i1, i2);
	}
}
