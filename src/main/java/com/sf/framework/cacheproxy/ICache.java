package com.sf.framework.cacheproxy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * 缓存接口。
 * 所有缓存的接口都要提供存set、取get、删除delete功能。
 *
 * TTL单位默认是秒。
 * 如果ttl值为 -1 ，表示取消TTL，永久保存在redis中(remove除外)。
 * 如果ttl值为 -2 ，表示通常无实体
 * 如果ttl值为 ttl<-2或者ttl>=0，表示ttl秒过期。
 *
 * @see MonitorConfig
 *
 * </pre>
 */
public interface ICache {

    /**
     * 设置缓存值
     *
     * @param key   缓存key
     * @param value 缓存值
     * @throws CPException 异常
     */
    void set(String key, Object value) throws CPException;

    /**
     * 直接缓存String字符串到缓存中，过期时间和对象缓存一"KEY-VALUE"键对统一设置。
     * <b>注意：</b>
     * 不能将对象转换成字符串，单纯用于字符串缓存的场景。
     *
     * @param key   "KEY-VALUE"中的"KEY"
     * @param value "KEY-VALUE"中的"VALUE"
     * @throws CPException 异常
     */
    void setString(String key, String value) throws CPException;

    /**
     * 直接缓存String字符串到缓存中。
     * <b>注意：</b>
     * 不能将对象转换成字符串，单纯用于字符串缓存的场景。
     *
     * @param key   "KEY-VALUE"中的"KEY"
     * @param value "KEY-VALUE"中的"VALUE"
     * @param ttl   指定该KEY存储的时间(单位"秒")
     * @throws CPException 异常
     */
    void setString(String key, String value, int ttl) throws CPException;

    /**
     * 返回String字符串
     *
     * @param key key
     * @return 返回String字符串
     * @throws CPException 异常
     */
    String getString(String key) throws CPException;

    /**
     * PSETEX 命令的作用和 SETEX 命令类似，但是它以毫秒为单位设置 KEY 的生存时间，而不是像 SETEX 命令那样，以秒为单位。
     * 并存储一个key-value对信息。
     *
     * @param key          键
     * @param milliseconds 毫秒级过期时间
     * @param value        数据
     * @return 状态码。
     */
    String psetex(String key, int milliseconds, byte[] value) throws CPException;

    /**
     * 返回指定 key 中存储的字符串值的长度。
     *
     * <pre>
     * 返回：字符串值的长度。
     * 		当 key 不存在时，返回 0
     * </pre>
     *
     * @param key key
     * @return 返回指定 key 中存储值的长度
     * @throws CPException 异常
     */
    int strlen(String key) throws CPException;

    /**
     * 批量设置value
     *
     * @param tmap 缓存数据
     * @throws CPException 异常
     */
    void set(Map<String, ?> tmap) throws CPException;

    /**
     * 设置value，并指定时间
     *
     * @param key   生成缓存key
     * @param value 缓存的值
     * @param ttl   生存时间，单位：秒
     * @throws CPException 异常
     */
    void set(String key, Object value, int ttl) throws CPException;

    /**
     * 批量设置value,并定时间。即Map中每个key-value都有效期ttl (单位:秒,-1为永久生效)
     *
     * @param tmap 缓存数据
     * @param ttl  生存时间，单位：秒，按<b>所有值</b>设置
     * @throws CPException 异常
     */
    void set(Map<String, ?> tmap, int ttl) throws CPException;

    /**
     * 批量设置value，仅当所有key都不存在时才设置，并指定生存时间。
     *
     * @param tmap 缓存数据
     * @param ttl  生存时间，单位：秒
     * @throws CPException 异常
     */
    void msetnx(Map<String, ?> tmap, int ttl) throws CPException;

    /**
     * 对key对应的数字做减N操作，decrement,value必须转换为整数型,如果不存在,则初始化为0再减
     *
     * @param key       键
     * @param decrement 减去的值
     * @return 返回相减后的值
     * @throws CPException 异常
     */
    int decrBy(String key, int decrement) throws CPException;

    /**
     * 对key对应的数字做加N操作 increment,value必须转换为整数型,如果不存在,则初始化为0再加。
     * <b>注意：该操作有溢出风险</b>
     *
     * @param key       键
     * @param increment 加多少
     * @return 返回相加后的值
     * @throws CPException 异常
     */
    int incrBy(String key, int increment) throws CPException;

    /**
     * 为值是一个小数的KEY做运算操作。
     *
     * @param key       键
     * @param increment 增加的小数
     * @return 增加之后的值
     */
    double incrbyfloat(String key, double increment);

    /**
     * 把 value 追加到原来值（value）的结尾
     *
     * <pre>
     * 格式:APPEND cache:key:n value
     * </pre>
     *
     * <p>
     * 返回值：追加指定值之后，key 中字符串的长度
     * </p>
     *
     * @param key 关键字
     * @param str 需要追加的字符串
     * @return 返回追加指定值之后，key 中字符串的长度
     * @throws CPException 异常
     */
    int append(String key, String str) throws CPException;

    /**
     * <pre>
     * setnx(key, value)，含义： SET if Not eXists ，如果key不存在，就设置key对应字符串value。当key存在时，也就是被用在锁上时会失败。
     * 设置一个锁。
     * </pre>
     *
     * @param key   锁键名
     * @param value 锁时间
     * @return 如果保存缓存则返回true 否则返回false
     * @throws CPException 异常
     */
    boolean setnx(String key, Object value) throws CPException;

    /**
     * <pre>
     * setnx(key, value)，含义： SET if Not eXists (如果不存在，则 SET)。
     * 设置成功时同时指定生存时间。
     * </pre>
     *
     * @param cacheKey 缓存key
     * @param value    值
     * @param ttl      生存时间 单位：秒
     * @return 如果保存缓存则返回true 否则返回false
     * @throws CPException 异常
     */
    boolean setnx(String cacheKey, Object value, int ttl) throws CPException;

    /**
     * 将新值set上去，同时返回旧值。<br>
     *
     * @param <T>     值类型
     * @param key     缓存key
     * @param value   新值
     * @return 旧值
     * @throws CPException 异常
     */
    <T> T getSet(String key, Object value) throws CPException;

    /**
     * 将新值set上去，同时返回旧值。<br>
     *
     * @param <T>            类型
     * @param key            关键字
     * @param value          新值
     * @param ttl            生存时间，单位：秒
     * @return 如果不存在则返回空，否则得到旧值
     * @throws CPException 异常
     */
    <T> T getSet(String key, Object value, int ttl) throws CPException;

    /**
     * 获取值，值可能为空
     *
     * @param key 关键字
     * @return 获取到的值
     * @throws CPException 异常
     */
    <T> T get(String key) throws CPException;

    /**
     * 获得缓存数据, 返回byte[]类型
     *
     * @param cachekey 缓存key
     * @return 缓存数据
     * @throws CPException 异常
     */
    byte[] getByte(String cachekey) throws CPException;

    /**
     * 批量获取值，值可能为空
     *
     * @param keys 关键字列表
     * @param <T>  值类型
     * @return 获取到的值
     * @throws CPException 异常
     */
    <T> Map<String, T> get(Collection<String> keys) throws CPException;

    /**
     * 判断cachekey是否存在
     *
     * @param cachekey 命名空间:缓存键
     * @return 命名空间:缓存键存在时，返回true, 否则返回false
     * @throws CPException 异常
     */
    boolean exists(String cachekey) throws CPException;

    /**
     * 查看key的有效时间（秒）.
     * <p>
     * <b>注意:</b>
     * 当 key 不存在时，返回 -2 <br>
     * 当 key 存在但没有设置剩余生存时间时，返回 -1 其他情况下，返回一个大于0的剩余时间整数
     * </p>
     *
     * @param cachekey 缓存key
     * @return 有效期
     * @throws CPException 异常
     */
    long ttl(String cachekey) throws CPException;

    /**
     * 查看key的有效时间（毫秒）.
     *
     * @param key 缓存key
     * @return 有效期
     * @throws CPException 异常
     * @see ICache#ttl(String)
     */
    long pttl(String key) throws CPException;

    /**
     * 设置key的有效时间（秒）
     *
     * @param cachekey 缓存key
     * @param ttl      有效期
     * @throws CPException 异常
     */
    void setTtl(String cachekey, int ttl) throws CPException;

    /**
     * 设置key的有效时间（毫秒）
     *
     * @param cachekey 缓存key
     * @param ttl      有效时间，如果值为-1表示设置永久有效
     * @throws CPException 异常
     */
    void setTtl(String cachekey, long ttl) throws CPException;

    /**
     * 在指定时间点后设置key(时间戳)
     *
     * @param key       命名空间:缓存键
     * @param timestamp 截止时间戳
     * @throws CPException 异常
     */
    void expireat(String key, long timestamp) throws CPException;

    /**
     * 在指定时间点（毫秒，时间戳）后设置key的TTL,也可用于小于1s 的场景
     *
     * @param key       命名空间:缓存键
     * @param timestamp 截止时间戳
     * @throws CPException 异常
     */
    void pexpireat(String key, long timestamp) throws CPException;

    /**
     * 删除指定key
     *
     * @param key 缓存key
     * @throws CPException 异常
     */
    void remove(String key) throws CPException;

    /**
     * 删除keys中的所有值
     *
     * @param keys 缓存keys
     * @throws CPException 异常
     */
    void remove(Collection<String> keys) throws CPException;

    /**
     * 该命令的作用是返回 key 所储存的值的类型。
     *
     * <pre>
     * string - 字符串
     * list - 列表
     * set - 集合
     * zset - 有序集
     * hash - 哈希表
     * </pre>
     *
     * @param key 缓存key
     * @return 返回类型
     * @throws CPException 异常
     */
    String type(String key) throws CPException;

    /**
     * 重命名key.
     *
     * @param oldKey 老key
     * @param newKey 新key
     * @return 是否成功
     * @throws CPException 异常
     */
    boolean rename(String oldKey, String newKey) throws CPException;

    /**
     * 仅当newkey不存在时，将oldkey改名为newkey.
     *
     * @param oldKey 老key
     * @param newKey 新key
     * @return 是否成功
     * @throws CPException 异常
     */
    boolean renamenx(String oldKey, String newKey) throws CPException;

    /**
     * List从右边插入N个值
     *
     * @param key    缓存key
     * @param values 数据值集合
     * @throws CPException 异常
     */
    void push(String key, String... values) throws CPException;

    /**
     * 仅当列存在时，尾插入一个值。
     *
     * @param key   缓存键
     * @param value 数据值
     * @return 返回插入后list的长度，列表不存在时不插入
     */
    int rpushx(String key, String value) throws CPException;

    /**
     * 仅当列存在时，头插入一个值。
     *
     * @param key   缓存键
     * @param value 数据值
     * @return 返回插入后list的长度，列表不存在时不插入
     */
    int lpushx(String key, String value) throws CPException;

    /**
     * List从左边插入N个值
     *
     * @param key       缓存key
     * @param values    数据值
     * @return 插入后的队列长度
     * @throws CPException 异常
     */
    int lpush(String key, String... values) throws CPException;

    /**
     * List从右边插入N个值，并设置List的生存时间
     *
     * @param key    缓存key
     * @param ttl    生存时间，单位：秒
     * @param values 数据值
     * @throws CPException 异常
     */
    void push(String key, int ttl, String... values) throws CPException;

    /**
     * 弹出（最左边）第一条，并且更新list，<br>
     * 返回值：列表的头元素。<br>
     * 当 key 不存在时，返回 nil
     *
     * @param key 缓存key
     * @return 弹出（最左边）第一条，并且更新list
     * @throws CPException 异常
     */
    String pop(String key) throws CPException;

    /**
     * 从（最右边）列表中弹出一个值，并且更新list，<br>
     * 返回值：列表的尾元素。<br>
     * 当 key 不存在时，返回 nil
     *
     * @param key 缓存key
     * @return 返回被弹出的元素，如果列表为空时返回 nil
     * @throws CPException 异常
     */
    String rpop(String key) throws CPException;

    /**
     * 命令 RPOPLPUSH 在一个原子时间内，执行以下两个动作：
     * 将列表 source 中的最后一个元素(尾元素)弹出，并返回给客户端。
     * 将 source 弹出的元素插入到列表 destination ，作为 destination 列表的的头元素。
     *
     * @param source      被弹出元素的原始容器缓存key
     * @param destination 返回值被加入的容器缓存key
     * @return 被弹出的元素
     * @throws CPException 异常
     */
    String rpoplpush(String source, String destination) throws CPException;

    /**
     * List的长度
     *
     * @param key 缓存key
     * @return list的长度
     * @throws CPException 异常
     */
    int llen(String key) throws CPException;

    /**
     * 返回list内所有元素
     *
     * @param key 缓存key
     * @return 元素列表
     * @throws CPException 异常
     */
    List<String> members(String key) throws CPException;

    /**
     * 取得缓存中从 start到 end内容(这个开始和结束都包含)。
     *
     * <pre>
     * 返回值：
     * 	一个列表，包含指定区间内的元素。
     * </pre>
     *
     * @param key   缓存key
     * @param start 开始(从0开始算)
     * @param end   结束(包含该点)
     * @return 一个列表，包含指定区间内的元素。
     * @throws CPException 异常
     */
    List<String> lrange(String key, int start, int end) throws CPException;

    /**
     * 用于返回指定索引等于index的列表元素。 索引从0开始。
     *
     * @param key   关键字
     * @param index index等于0表示第一个元素。index等于-1表示最后一个元素
     * @return 元素值
     * @throws CPException 异常
     */
    String lindex(String key, int index) throws CPException;

    /**
     * 将值 value 插入到列表 key 中值 pivot 的前面或后面，当且仅当 key 存在并且是一个列表。 如果 key 不存在，不进行任何操作。
     *
     * @param key   键
     * @param before 插入位置，true在pivot前插入，false在pivot后插入。
     * @param pivot 被插入的值
     * @param value 数据值
     * @return 插入结果
     * @throws CPException 异常
     */
    int linsert(String key, boolean before, String pivot, String value) throws CPException;

    /**
     * 从列表中删除count个值为value的元素。
     *
     * <pre>
     * 根据count值，这个命令的行为是以下这些行为的其中之一：
     * count > 0 : 从表头开始向表尾搜索，移除与 value 相等的元素，数量为 count 。
     * count < 0 :  从表尾开始向表头搜索，移除与 value 相等的元素，数量为 count 的绝对值。
     * count = 0 : 移除表中所有与 value 相等的元素。
     * </pre>
     *
     * @param key   关键字
     * @param count 从count个值中删除
     * @param value 数据值
     * @return 返回删除元素个数
     * @throws CPException 异常
     */
    int lrem(String key, int count, String value) throws CPException;

    /**
     * 设置index位置的list元素的值为value
     *
     * <pre>
     * 当index参数超出范围，或对一个空列表操作时，返回错误。
     * </pre>
     *
     * @param key   关键字
     * @param index 下标
     * @param value 数据值
     * @return 成功状态码
     * @throws CPException 异常
     */
    String lset(String key, int index, String value) throws CPException;

    /**
     * 将list中没有区间内的元素剪切掉<br>
     * 仅保存指定区间内的元素
     *
     * @param key    关键字
     * @param start  开始，默认从0开始
     * @param stop   区间结束
     * @return 成功状态码
     * @throws CPException 异常
     */
    String ltrim(String key, int start, int stop) throws CPException;

    /**
     * 获取Counter值，值可能为空
     *
     * @param key 关键字
     * @return 值
     * @throws CPException 异常
     */
    long getCounter(String key) throws CPException;

    /**
     * 计数器增加1
     *
     * @param key 关键字
     * @return 增加之后的值
     * @throws CPException 异常
     */
    long incCounter(String key) throws CPException;

    /**
     * 计数器增加1，并设置生存时间
     *
     * @param key   key
     * @param ttl   生存时间，单位：秒
     * @return 增加之后的值
     * @throws CPException 异常
     */
    long incCounter(String key, int ttl) throws CPException;

    /**
     * 计数器减1
     *
     * @param key 关键字
     * @return 减少之后的值
     * @throws CPException 异常
     */
    long decCounter(String key) throws CPException;

    /**
     * 计数器减1，并设置生存时间
     *
     * @param key
     * @param ttl
     * @return 减少之后的值
     * @throws CPException 异常
     */
    long decCounter(String key, int ttl) throws CPException;

    /**
     * 设置集合中元素score
     *
     * @param key    键
     * @param member 成员
     * @param score  分数
     * @throws CPException 异常
     */
    void zadd(String key, String member, double score) throws CPException;

    /**
     * 设置集合中元素score
     *
     * @param key    键
     * @param member 成员
     * @param score  分数
     * @param ttl    过期
     * @throws CPException 异常
     */
    void zadd(String key, String member, double score, int ttl) throws CPException;

    /**
     * 批量设置集合中元素score
     *
     * @param key          键
     * @param scoreMembers 成员
     * @throws CPException 异常
     */
    void zadd(String key, Map<String, Double> scoreMembers) throws CPException;

    /**
     * 移除有序集中的一个成员。
     *
     * <pre>
     * 说明：
     * 若member在有序集中不存在，则忽略掉(不报错)。
     * </pre>
     *
     * @param key    键
     * @param member 有序集中的成员。
     * @throws CPException 异常
     */
    void zrem(String key, String member) throws CPException;

    /**
     * 移除有序集中的多个成员。
     *
     * @param key     键
     * @param members 有序集中的成员。
     * @throws CPException 异常
     */
    void zrem(String key, String... members) throws CPException;

    /**
     * 为有序集的成员的score值加上增量 increment 。
     * 当 increment 不是有效的数字值时，返回一个错误。
     *
     * @param key       key
     * @param increment 加上的增量
     * @param member    集合成员
     * @return 返回 member 成员的新 score 值。
     * @throws CPException 异常
     */
    double zincrby(String key, double increment, String member) throws CPException;

    /**
     * 返回有序集中，指定区间内的所有成员(包含本身)。
     *
     * <pre>
     * 说明：
     * 下标参数start和end:
     * 0是整个集合的第一个元素, 3是第四个元素。
     * 负索引：集合中最后一个元素的索引为 -1，倒数第二个为 -2，以此类推。
     *
     * 获取有序集中指定区间内的成员
     *
     * 返回值:
     * 指定区间内，有序集成员的列表。
     * </pre>
     *
     * @param key      被操作的列表缓存key
     * @param indexFrm 排行榜开始位置
     * @param indexEnd 排行榜结束位置
     * @return Set<String> 返回value集合
     * @throws CPException 异常
     */
    Set<String> zrange(String key, long indexFrm, long indexEnd) throws CPException;

    /**
     * 获取有序集中指定分数区间内的成员。
     *
     * @param key      命名空间:键
     * @param scoreFrm 开始分数
     * @param scoreEnd 结束分数
     * @return Set<String> 返回value集合
     * @throws CPException 异常
     */
    Set<String> zrangeByScore(String key, double scoreFrm, double scoreEnd) throws CPException;

    /**
     * 获取有序集中指定分数区间内的成员，并限制返回数量。
     *
     * @param key      命名空间:键
     * @param scoreFrm 开始分数
     * @param scoreEnd 结束分数
     * @param length   返回多少个成员的数量限制
     * @return Set<String> 返回value集合
     * @throws CPException 异常
     */
    Set<String> zrangeByScore(String key, double scoreFrm, double scoreEnd, int length) throws CPException;

    /**
     * 返回有序集合上指定分数区间的成员与分数，设置偏移量。
     *
     * @param key      命名空间:键
     * @param scoreFrm 开始分数
     * @param scoreEnd 结束分数
     * @param offset   偏移量
     * @param length   返回多少个成员的数量限制
     * @return 成员与分数
     * @throws CPException 异常
     */
    Map<String, Double> zrangeByScoreWithScores(String key, double scoreFrm, double scoreEnd, int offset, int length) throws CPException;

    /**
     * 返回成员与分数。带分数。
     *
     * @param key      命名空间:键
     * @param indexFrm 开始位置
     * @param indexEnd 结束位置
     * @return Map<String, Double>
     * @throws CPException 异常
     */
    Map<String, Double> zrangeWithScores(String key, long indexFrm, long indexEnd) throws CPException;

    /**
     * 返回指定分数区间内的成员。由高到低。
     *
     * <pre>
     * 说明：Max、min的表述 跟zrangeByscore是相反的。先是Max后是min
     * </pre>
     *
     * @param key    命名空间:键
     * @param scoreM 开始分数
     * @param scoreN 结束分数
     * @return Set<String>
     * @throws CPException 异常
     */
    Set<String> zrevrangeByScore(String key, double scoreM, double scoreN) throws CPException;

    /**
     * 返回单个成员在有序集中的排名。
     *
     * <p>
     * 返回值: 如果成员是有序集 key的成员，返回 member的排名。 如果成员不是有序集 key的成员，返回 nil。
     * </p>
     *
     * @param key      命名空间:键
     * @param member   成员
     * @return long
     * @throws CPException 异常
     */
    long zrank(String key, String member) throws CPException;

    /**
     * 返回单个成员在有序集中的排名，分数从高到低排序。
     *
     * @param key    命名空间:键
     * @param member 成员
     * @return 成员的排名
     * @throws CPException 异常
     */
    int zrevrank(String key, String member) throws CPException;

    /**
     * 返回有序集中指定区间内的成员，通过索引，分数从高到低。
     *
     * <p>
     * 返回：指定区间内，有序集成员的列表。
     * </p>
     *
     * @param key      命名空间:键
     * @param indexFrm 起始位置
     * @param indexEnd 结束位置
     * @return Map<String, Double> 返回 member 成员和它的 score 值
     * @throws CPException 异常
     */
    Map<String, Double> zrevrange(String key, int indexFrm, int indexEnd) throws CPException;

    /**
     * 计算给定的一个或多个有序集的并集，并把成员存储到集合destination中。
     *
     * <p>
     * 返回保存到destination中有序集的基数
     * </p>
     *
     * @param destination 聚合之后的存放的集合名
     * @param weights     源集合的权重
     * @param keys      源集合的集合keynames 数组
     * @return 返回保存后的存放的集合元素个数
     * @throws CPException 异常
     */
    int zunionstore(String destination, int[] weights, String... keys) throws CPException;

    /**
     * <pre>
     * 计算给定的一个或多个有序集的交集，并将该交集保存到destination集合中.
     * </pre>
     *
     * <p>
     * 返回值:保存到destination 的结果集的成员个数
     * </p>
     *
     * @param destination 聚合之后的存放的集合名
     * @param weights     源集合的权重
     * @param keys      源集合的集合keynames 数组
     * @return 结果集的成员个数
     * @throws CPException 异常
     */
    int zinterstore(String destination, int[] weights, String... keys) throws CPException;

    /**
     * 返回有序集的基数。
     * 即集合元素的个数。
     *
     * <pre>
     * 返回值：
     * 	key 存在，返回有序集的基数。
     * 	当 key 不存在时，返回 0
     * </pre>
     *
     * @param key zset的键名
     * @return zset的个数
     * @throws CPException 异常
     */
    int zcard(String key) throws CPException;

    /**
     * <pre>
     * 返回有序集中，score 值在 min 和 max 之间(默认包括 score 值等于 min 或 max )的成员的数量。
     * 返回值：
     * 	分数值介于 min 和 max之间的成员的数量。
     * </pre>
     *
     * @param key      缓存key
     * @param scoreMin 最小分数值
     * @param scoreMax 最大分数值
     * @return score 值在 min 和 max 之间的成员的数量
     * @throws CPException 异常
     */
    int zcount(String key, double scoreMin, double scoreMax) throws CPException;

    /**
     * 返回有序集中，成员的分数值。<br>
     * 如果成员元素不是有序集 key 的成员，或 key 不存在，返回 nil
     *
     * @param key   缓存key
     * @param member 成员
     * @return 成员的分数值
     * @throws CPException 异常
     */
    double zscore(String key, String member) throws CPException;

    /**
     * 移除有序集 key 中，所有 score 值介于 min 和 max 之间(包括等于min 或 max )的成员。
     *
     * @param key      redis的keyname
     * @param scoreMin 最小分数值
     * @param scoreMax 最大分数值
     * @return 被成功移除的成员的数量，不包括被忽略的成员
     * @throws CPException 异常
     */
    int zremrangeByScore(String key, double scoreMin, double scoreMax) throws CPException;

    /**
     * 移除有序集 key 中，指定排名(rank)区间内的所有成员。
     *
     * @param key 缓存key
     * @param min 最小的排名(按照从低到高计算)
     * @param max 最大的排名(按照从小到大计算,负数：-1 是最后一个元素， -2 是倒数第二个...)
     * @return 移除的总个数
     * @throws CPException 异常
     */
    int zremrangeByRank(String key, int min, int max) throws CPException;

    /**
     * 将字段值存入hash表中
     *
     * @param cachekey  关键字
     * @param key       字段KEY
     * @param hashValue 缓存值
     * @throws CPException 异常
     */
    void hset(String cachekey, String key, String hashValue) throws CPException;

    /**
     * 将字段值存入hash表中
     *
     * @param cachekey  关键字
     * @param key       字段KEY
     * @param ttl       过期时间
     * @param hashValue 缓存值
     * @throws CPException 异常
     */
    void hset(String cachekey, String key, String hashValue, int ttl) throws CPException;

    /**
     * 删除hashvalue的值
     *
     * @param cachekey 关键字
     * @param key      字段KEY
     * @throws CPException 异常
     */
    void hdel(String cachekey, String key) throws CPException;

    /**
     * 返回哈希表中域的数量
     *
     * @param cachekey 键
     * @return Hash表中域的数量
     * @throws CPException 异常
     */
    int hlen(String cachekey) throws CPException;

    /**
     * 返回哈希表所有的域(field)的值。
     *
     * @param cachekey 散列缓存key
     * @return Hash表中所有域的值
     * @throws CPException 异常
     */
    List<String> hvals(String cachekey) throws CPException;

    /**
     * 返回哈希表所有的域(field)的集合。
     *
     * <pre>
     * 返回值:
     * 	Hash表中所有域的集合.
     * </pre>
     *
     * @param cachekey 散列缓存key
     * @return 返回哈希表所有的域(field)的集合。
     * @throws CPException 异常
     */
    Set<String> hkeys(String cachekey) throws CPException;

    /**
     * 用于返回哈希表中指定字段的值
     *
     * @param cachekey 缓存key
     * @param key      字段KEY
     * @return 返回哈希表中指定字段的值
     * @throws CPException 异常
     */
    String hget(String cachekey, String key) throws CPException;

    /**
     * 用于设置哈希表中不存在的字段的值.<br>
     * 若字段已存在，该操作无效。<br>
     *
     * @param cachekey 缓存key
     * @param key      字段KEY
     * @param hashValue 数据值
     * @return 1：如果字段是不存在的，设置成功。0：如果字段已经存在的，设置无效
     * @throws CPException 异常
     */
    int hsetnx(String cachekey, String key, String hashValue) throws CPException;

    /**
     * 批量设置哈希表字段
     *
     * @param cachekey 关键字
     * @param hkvs 字段
     * @return 状态码
     * @throws CPException 异常
     */
    String hmset(String cachekey, Map<String, String> hkvs) throws CPException;

    /**
     * 用于返回哈希表中，一个或多个给定字段的值。
     *
     * <pre>
     * 返回值：一个包含多个给定字段关联值的表，该表的表值第一个值为第一个域的值，第二个值为第二个域的值，以次类推
     * </pre>
     *
     * @param cachekey 关键字
     * @param key      字段KEY
     * @return 用于返回哈希表中，一个或多个给定字段的值。
     * @throws CPException 异常
     */
    List<String> hmget(String cachekey, String... key) throws CPException;

    /**
     * 获取所有的key和value。
     *
     * @param cachekey 命名空间:缓存键
     * @return 在hash中给出指定的key，key-value集合
     * @throws CPException 异常
     */
    Map<String, String> hgetAll(String cachekey) throws CPException;

    /**
     * 把 Hash 表中的域 field 的值(long)增加 delta 。
     * 如果域 field不存在，那么在执行命令前，域的值被初始化为 0 。
     * 对一个储存字符串值的域 field 执行hincrby 命令将造成一个错误。
     *
     * @param cachekey 命名空间:缓存键
     * @param key      字段
     * @param delta    步长
     * @return 返回递增之后的值
     * @throws CPException 异常
     */
    long hincrBy(String cachekey, String key, long delta) throws CPException;

    /**
     * 为hash表中的某个浮点类型的字段增加 delta。
     *
     * @param cachekey 命名空间:缓存键
     * @param key      字段
     * @param delta    步长
     * @return 返回递增之后的值
     * @see ICache#hincrBy(String, String, long)
     * @throws CPException 异常
     */
    double hincrbyfloat(String cachekey, String key, double delta) throws CPException;

    /**
     * 查看哈希表的指定字段是否存在。
     * <p>
     * 当且仅当 key 所指定的哈希表中存在指定字段时，返回1。
     * </p>
     *
     * @param cachekey 命名空间:缓存键
     * @param key      字段
     * @return 当key所指定的hash中存在指定字段时返回1
     * @throws CPException 异常
     */
    int hexists(String cachekey, String key) throws CPException;

    /**
     * 往set集合中添加成员。
     *
     * @param key     缓存key
     * @param members 集合成员
     * @throws CPException 异常
     */
    void sadd(String key, String... members) throws CPException;

    /**
     * 移除set集合中的元素.
     *
     * @param key    缓存key
     * @param member 已存在set中的成员。
     * @throws CPException 异常
     */
    void srem(String key, String member) throws CPException;

    /**
     * 以键名返回set集合的所有元组
     *
     * @param key 缓存key
     * @return 以键名返回set集合的所有元组
     * @throws CPException 异常
     */
    Set<String> smembers(String key) throws CPException;

    /**
     * 判断key-set是否包含指定成员
     *
     * @param key     key
     * @param member  成员
     * @return 包含返回true, 不包含返回false;
     * @throws CPException 异常
     */
    boolean sismember(String key, String member) throws CPException;

    /**
     * 取多个集合的交集
     *
     * @param keys 多个集合key
     * @return 取多个集合的交集
     * @throws CPException 异常
     */
    Set<String> sinter(String... keys) throws CPException;

    /**
     * 从集合中随机移出一个元素。
     * 与 SRANDMEMBER 命令不同，该操作会删除元素。
     *
     * @param key key
     * @return 从集合中随机移出一个元素。
     * @throws CPException 异常
     */
    String spop(String key) throws CPException;

    /**
     * 将多个集合的交集保存到target集合，若target集合已存在，则会被覆盖掉。
     *
     * @param target 保存多个集合的交集缓存key
     * @param keys   多个集合key
     * @return 返回无序集中成员的数量
     * @throws CPException 异常
     */
    int sinterstore(String target, String... keys) throws CPException;

    /**
     * 返回无序集keys合并集.
     *
     * @param keys
     * @return 合并集合
     * @throws CPException 异常
     */
    Set<String> sunion(String... keys) throws CPException;

    /**
     * 获取无序集合并集并保存到target。
     * <p>
     * destination已存在，则覆盖。
     * </p>
     *
     * @param target 目标
     * @param keys   被合并的集合可变参数
     * @return 处理个数
     * @throws CPException 异常
     */
    int sunionstore(String target, String... keys) throws CPException;

    /**
     * 随机获取N个成员
     *
     * @param key   键
     * @param count 数量
     * @return 随机获取N个成员
     * @throws CPException 异常
     */
    List<String> srandmember(String key, int count) throws CPException;

    /**
     * 将差集的元素抽出，存储到destination集合。 若元素已存在，则覆盖。
     *
     * @param destination 保存differencekeys集合中的差集
     * @param sources      differencekeys集合 源集合
     * @return 返回无序集中成员的数量
     * @throws CPException 异常
     */
    int sdiffstore(String destination, String... sources) throws CPException;

    /**
     * 给定所有集合的差集。<br>
     * 不存在的缓存key 被视为空集合。
     *
     * @param keys set 的集为缓存key集合
     * @return 差集
     * @throws CPException 异常
     */
    Set<String> sdiff(String... keys) throws CPException;

    /**
     * 获取set集合的成员数量
     *
     * @param key 指定集合的缓存key
     * @return 集合中成员数量
     * @throws CPException 异常
     */
    int scard(String key) throws CPException;

    /**
     * 移动member元素从原set到新set
     *
     * @param source    老集合
     * @param target    新集合
     * @param member 移动的成员
     * @return 1表示移动成功 0表示移动失败
     * @throws CPException 异常
     */
    int smove(String source, String target, String member) throws CPException;

    /**
     * TIME<br>
     * 返回当前服务器时间。<br>
     *
     * @return 当前服务器时间
     * @throws CPException 异常
     */
    long time() throws CPException;

    /**
     * 获取一把跨线程、跨进程的锁。
     *
     * @param key       key
     * @param ttl 锁的过期时间
     * @return 成功则返回true
     * @throws CPException 异常
     */
    boolean getLock(String key, int ttl) throws CPException;

    /**
     * 服务停机，释放连接
     */
    void shutdown();

    /**
     * 获取分片数量
     */
    int getShardCount();

    /**
     * 存储给定的 key和二进制数据，并设置该 key 的生存时间为seconds
     *
     * @param cachekey 缓存key
     * @param expiry   过期时间，单位：秒
     * @param array    缓存数据
     * @return 状态码
     * @throws CPException 异常
     */
    String setex(String cachekey, int expiry, byte[] array) throws CPException;
}
