/*
 * Schedules recurring client-side work: passes over the loaded entities, a listing of the mods
 * directory, and one-off tasks that write JPEG copies of textures and count entities by type. The
 * first call to run starts everything. Passes that touch the level are posted to the game thread
 * through execute, while directory and image work stays on this class's own four-thread pool.
 * entityPool is rebuilt on each pooling pass, while culledEntities only grows.
 */
package net.mcreator.adaptiveoptimization;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "adaptive_optimization", value = Dist.CLIENT)
public class NormalOptimizations {
    /**
     * A separate pool from FlagPersistenceManager's.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private static final Map<Class<?>, Queue<Entity>> entityPool = new HashMap<>();
    /**
     * Ids from m_20148_ of entities applyCulling has already handled; the set is never cleared, so
     * each entity is handled once per session.
     */
    private static final Set<UUID> culledEntities = new HashSet<>();
    /**
     * Read and set only inside synchronized run, so repeated calls never add duplicate schedules.
     */
    private static boolean initialized = false;

    public static synchronized void run() {
        if(!initialized){
            // Passes over the level's entities are handed to the game thread, which alone changes them.
            executor.scheduleAtFixedRate(()->Minecraft.m_91087_().execute(NormalOptimizations::applyPooling),0,10, TimeUnit.SECONDS);
            executor.scheduleAtFixedRate(()->Minecraft.m_91087_().execute(NormalOptimizations::applyCulling),0,5,TimeUnit.SECONDS);
            // applyThreadedScan submits its own task, so each run of it uses two pool tasks.
            executor.scheduleAtFixedRate(NormalOptimizations::applyThreadedScan,0,15,TimeUnit.SECONDS);
            // One-off tasks, 20 and 30 seconds after the first run.
            executor.schedule(NormalOptimizations::applyTextureCompression,20,TimeUnit.SECONDS);
            executor.schedule(()->Minecraft.m_91087_().execute(NormalOptimizations::applyBatchRender),30,TimeUnit.SECONDS);
            initialized = true;
        }
    }

    private static void applyPooling(){
        Minecraft mc = Minecraft.m_91087_();
        if(mc.f_91073_==null) return;
        entityPool.clear();
        mc.f_91073_.m_104735_().forEach(entity -> {
            Class<?> type = entity.getClass();
            // Grouped by exact runtime class. Every pass refills the queues with the loaded
            // entities alone.
            entityPool.computeIfAbsent(type,k->new LinkedList<>()).offer(entity);
        });
    }

    /**
     * For each entity whose m_20270_ value against f_91074_ is over 64 and whose id is not yet
     * recorded, calls m_114468_(false) on the shared dispatcher and records the id.
     */
    private static void applyCulling(){
        Minecraft mc = Minecraft.m_91087_();
        if(mc.f_91073_==null || mc.f_91074_==null) return;
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        mc.f_91073_.m_104735_().forEach(entity->{
            double dist = entity.m_20270_(mc.f_91074_);
            if(dist>64 && !culledEntities.contains(entity.m_20148_())){ dispatcher.m_114468_(false); culledEntities.add(entity.m_20148_()); }
        });
    }

    /**
     * The listing result is discarded.
     */
    private static void applyThreadedScan(){ executor.execute(()->{File modsDir=new File(Minecraft.m_91087_().f_91069_,"mods"); modsDir.listFiles();}); }

    private static void applyTextureCompression(){
        // listFiles is not recursive, so only PNG files directly in assets are handled.
        try{File assetsDir=new File(Minecraft.m_91087_().f_91069_,"assets"); if(!assetsDir.exists()) return;
            File[] textures=assetsDir.listFiles((d,n)->n.endsWith(".png")); if(textures==null) return;
            // Writes a JPEG copy next to each file with a compressed_ prefix. The source PNG is
            // left unchanged.
            // JPEG has no alpha, so each image is drawn onto an opaque one first. A file that fails
            // is reported and the rest are still written.
            for(File f:textures){try{BufferedImage img=ImageIO.read(f); BufferedImage rgb=new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_RGB); rgb.createGraphics().drawImage(img,0,0,null); File out=new File(f.getParent(),"compressed_"+f.getName()); ImageIO.write(rgb,"jpg",out);}catch(Exception e){System.err.println("Error compressing "+f.getName()+": "+e.getMessage());}}
        }catch(Exception e){}
    }

    private static void applyBatchRender(){ Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null) return;
        // Keys are the text of each entity's m_6095_ value; the counts exist only in this local
        // map.
        Map<String,Integer> batchMap = new HashMap<>(); mc.f_91073_.m_104735_().forEach(e->{String key=e.m_6095_().toString(); batchMap.put(key,batchMap.getOrDefault(key,0)+1);});
    }
}
