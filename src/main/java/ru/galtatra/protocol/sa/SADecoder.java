package ru.galtatra.protocol.sa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.IDevice.ErrorNetwork;
import ru.galtatra.communication.notification.DeviceNotification;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.connector.core.CustomCommand;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.DeviceParameters.Connection;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.CrcHelper;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Utils.OSType;
import ru.galtatra.util.logging.Log;
import ru.galtatra.util.logging.Log.LogLevel;

/***
 * Класс SA-декодер
 * По специальным массивам байтов формирует СА-коды команд, делает "обратную" преобразование
 *
 */
public class SADecoder implements INotification{
	/**
	 * Число попыток отправки пакета
	 */
	private static final int ACK_COUNT = 3;
	/**
	 * Число попыток приема пакета при ошибке CRC
	 */
	private static final int NAK_COUNT = 3;
	/**
	 * Управляющий символ терминала ENQ(05)
	 */
	public static final byte ENQ = 0x05;
	
	/**
	 * Управляющий символ терминала ACK(06) – подтверждение
	 */
	public static final byte ACK = 0x06;

	/**
	 * Управляющий символ терминала NAK(15h) – ошибка
	 */
	public static final byte NAK = 0x15;

	/**
	 * Управляющий символ терминала EOT(04) – конец передачи
	 */
	public static final byte EOT = 0x04;
	
	/**
	 * Управляющий символ терминала STX(02) – начало пакета
	 */
	public static final byte STX = 0x02;
	
	/**
	 * Управляющий символ терминала ETX(03) – конец текста пакета
	 */
	public static final byte ETX = 0x03;
	
	/**
	 * Управляющий символ терминала DLE(10h)
	 */
	public static final byte DLE = 0x10;
	/**
	 * Управляющий символ терминала SOH(01h) – расширенный протокол для пакета длиной > 64KB
	 */
	public static final byte SOH = 0x01;

	
	/**
	 * Размер контрольной суммы CRC
	 */
	private static final int CRC_SIZE = 2;
	
	/**
	 * Размер заголовка пакета SOH
	 */
	private static final int HEADER_SIZE = 10;
	/**
	 * Размер заголовка SA (символ начала и длина)
	 */
	private static final int HEAD_SIZE = 3;
	/**
	 * Размер поля длины packet LEN
	 */
	private static final int LEN_SIZE = 2;
	
    /**
     * Номер байта длины поля данных
     */
	@SuppressWarnings("unused")
	private static final int LH = 2;
    /**
     * Номер байта длины поля данных
     */
	@SuppressWarnings("unused")
	private static final int LL = 1;

	
	/**
	 * Поле Версия SA-протокола
	 */
	public static final String SAVersion = "2";
	
    /**
     * Сообщение ожидания
     */
	private static final Integer WAIT_PACKET = SAOperation.SAO_WAIT.getValue();
	/**
	 * Сообщение принудительный запрос
	 */
	private static final Integer CASHIER_REQUEST = SAOperation.SAO_FORCED_REQUEST.getValue();

	/**
	 * Комманда ACK
	 */
	private final byte[] ack = new byte[] {ACK};
	/**
	 * Комманда NACK
	 */
	private final byte[] nak = new byte[] {NAK};
	/**
	 * Комманда EOT
	 */
	private final byte[] eot = new byte[] {EOT};

	/**
	 * Флаг ошибки при декодировании
	 */
	private DecodeStates error = DecodeStates.OK;


	/**
	 * Объект для работы с логом
	 */
	private static Log logger = Log.getInstance();
	
	private IDevice device;

	private AtomicBoolean isCancel = new AtomicBoolean(false);

	private CustomCommand customCommand;

	private DeviceParameters parameters;

	private boolean waitCustomCommand = true;

	long sysTime = 0L;
	
	/**
	 * описание последней ошибки разбора пакета
	 */
	private String errorDescription;
	/**
	 * имя декодера для отладки
	 */
	public String name;
	/**
	 * обработчик уведомлений нижнего уровня
	 */
	private DeviceNotification deviceNotification;
	
	
	
	/**
	 * Конструктор
	 */
	public SADecoder(IDevice device, DeviceParameters parameters, String name) {
		if (device == null || parameters == null) {
			throw new NullPointerException((device == null ? "Device is null" : "") +
					(parameters == null ? "Parameters is null" : ""));
		}
		this.device = device;
		this.parameters = parameters;
		deviceNotification = new DeviceNotification ();
		if(name != null) {
			logger.d("SADecoder " + name);
			this.name = name;
		}
	}

	/**
	 * Устанавливает флаг прерывания
	 */
	public void cancel () {
		isCancel.set(true);
	}

	
	/**
	 * Закрытие подключения
	 * @return флаг успеха закрытия
	 */
	public boolean close () {
		deviceNotification.unsubscribe();
		
		if(device.isInit ()) {
			if(parameters.getConnection () == Connection.IP) {
				return device.close();
			} else if(error == DecodeStates.DEVICE_ERROR
						|| error == DecodeStates.ACK_ERROR) {
					switch(device.getError ()) {
					case DEVICE_ERR:
					case ERR_WRITE:
					case ERR_READ:
					case TIMEOUT:
						return device.close ();
					default: 
						break;
					}
			}
		}
		if(Utils.getOSType () == OSType.ANDROID || parameters.getConnection () == Connection.BT) {
			return device.close ();
		}
		return true;
	}

	
	/**
	 * Выполнение команды пользователя
	 * @param param - команда в виде списка полей
	 * @return в случае успеха возвращает OK
	 */
	public DecodeStates executeCustomCommand (SAParam param) {
		if(customCommand != null && param != null && !param.isEmpty (ID.SAF_CMD_MODE2)) {
			String mode2 = param.getString(SAParam.ID.SAF_CMD_MODE2);
			if(!isCancelled ()) {
				switch(mode2) {
				case "16":
				case "17":
				case "18":
				case "50":
					error = sendSA (customCommand.execute(param));
					break;
					
				default:
					error = DecodeStates.OK;
					break;
				}
			} else {
				error = getErrorIfCancel ();
			}
		} else {
			error = DecodeStates.FIELD_ERROR;
		}
		return error;
	}

	
	private DecodeStates getErrorIfCancel () {
		if(device.isInit ()&& device.isOpen ()) {
			return DecodeStates.CANCEL;
		} else {
		return DecodeStates.DEVICE_ERROR;
		}
	}


	/**
	 * Возвращает ошибку от device
	 * @return ошибка
	 */
	public ErrorNetwork getDeviceError () {
		return device.getError ();
	}


	/**
	 * Ошибка от устройства в виде строки
	 * @return ошибка устройства в виде строки
	 */
	public String getDeviceErrorDescription () {
		return device.getErrorDescription();
	}


	/**
	 * Возвращает имя устройства
	 * @return имя устройства
	 */
	public String getDeviceName() {
		return device.getName();
	}

	/**
	 * Возвращает код ошибки(константное)
	 * @return код ошибки
	 */
	public DecodeStates getError() {
		return error;
	}
	

	/**
	 * Возвращает текст ошибки
	 * @return текст ошибки
	 */
	public String getErrorDescription() {
		return errorDescription;
	}
	
	
	/**
	 * Инициализация устройства
	 * @return результат инициализации
	 */
	public boolean init () {
		return device.init (parameters);
	}
	

	/**
	 * Возвращает флаг отмены команды
	 * @return результат анализа на отмену
	 */
	public boolean isCancelled () {
		return isCancel.get();
	}
	
	
	/**
	 * проверка SA-команды на принудительный запрос кассира
	 * @param param - SA-команда
	 * @return true - SA-команда "Принудительный запрос кассира" иначе false
	 */
	public boolean isCashierRequest (SAParam param) {
		return 	param != null && isCommand (param) && CASHIER_REQUEST == param.getInteger (ID.SAF_OPER_ID);
	}
	

	/**
	 * анализ SA-команды
	 * @param param - SA-команда
	 * @return true - есть SA-команда иначе false
	 */
	public boolean isCommand (SAParam param) {
		boolean result = false;
		if(param != null && !param.isEmpty(ID.SAF_OPER_ID)) {
			result = true;
		}
		return result;
	}
	
		
	/**
	 * Проверка SA-команды на пользовательскую команду
	 * @param param - параметры SA-команд
	 * @return результат проверки
	 */
	public boolean isCustomCommand (SAParam param) {
		boolean result = false;
		
		if(param != null && isCommand (param)) {
			if("63".equals(param.getString (SAParam.ID.SAF_OPER_ID))) {
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Проверка SA-ответа на наличие команды для пользователя
	 * @param param - параметры
	 * @return результат проверки
	 */
	public boolean isCustomCommandExecute (SAParam param) {
		boolean result = false;
		if(param != null) {
			String  mode2 = param.getString(SAParam.ID.SAF_CMD_MODE2);
			if((mode2 != null && !mode2.isEmpty())) {
				if(mode2.equals("16")
					|| mode2.equals("17")
					|| mode2.equals("18")
					|| mode2.equals("50")) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Анализ SА-команды на признак "ожидание"
	 * @param param - SА-команда
	 * @return true - если SА-команда ожидание иначе false
	 */
	public boolean isWaitPacket (SAParam param) {
		boolean result = false;
			if(param != null && isCommand (param)) {
			if(WAIT_PACKET == param.getInteger (ID.SAF_OPER_ID)) {
				result = true;
			}
		}
		return result;
	}


	/**
	 * Формирует пакет из SA-команды.
	 * @param param - команда
	 * @return пакет SA-команды
	 */
	public byte[] makePacket (SAParam param) {
		if(param == null || param.isEmpty ()) {
			error = DecodeStates.DATA_ERROR;
			return null;
		}
		int size = param.getSize ();
		byte commandBytes[] = new byte[size + CRC_SIZE + HEAD_SIZE];
		int pos = 0;
		commandBytes[pos++] = STX;
		commandBytes[pos++] = (byte) (size & 0xFF);
		commandBytes[pos++] = (byte) ((size >> 8) &0xFF);
	
		ID[] ids = ID.values ();
		byte[] tmp;
		for (ID id : ids) {
			tmp = param.getBytes(id);
			if(tmp != null) {
				int len = tmp.length;
				if(len <=0 || len > 65535) {
					error = DecodeStates.DATA_LEN_ERROR;
					return null;
				} 
				commandBytes[pos++] = (byte) (id.getValue() & 0xFF);
				commandBytes[pos++] = (byte) (len & 0xFF);
				commandBytes[pos++] = (byte) ((len >> 8) & 0xFF);
				System.arraycopy(tmp, 0, commandBytes, pos, len);
				pos += len;
			}
		}
		byte[] crc = CrcHelper.GetCrc16Msb (commandBytes, 0, pos);
		commandBytes[pos++] = crc[0];
		commandBytes[pos++] = crc[1];
		return commandBytes;
	}


	/** Формирует пакет из SA-команды, добавляя к пакету SOH для случая пакета > 64KB, SOH добавляется к пакету, если его размер >64KB
	 * @param param - команда
	 * @return массив пакетов SA-команды
	 */
	public byte[] [] makePacketWithSOH (SAParam param) {
		Map<Integer, byte[]> pars = new HashMap<Integer, byte[]>();
		List<byte[]> packets = new ArrayList<byte[]>();
		if(param == null || param.isEmpty ()) {
			error = DecodeStates.DATA_ERROR;
			return null;
		}

		byte packet[] = new byte[65535];
		packet[0] = SOH;
		// заголовок пакета SOH: длина его полей, поле 1 - пакетов больше одного (2), поле 2 - есть ещё пакеты (1, в последнем 0)
		byte[] header = {8, 0, (byte) ID.SAF_TRX_ADD_AMOUNT.getValue(), 1, 0, '2', (byte) ID.SAF_02_NOT_USED.getValue(), 1, 0, '1'};
		byte[] lastHeader = header.clone();
		lastHeader[HEADER_SIZE - 1] = '0';
		System.arraycopy(header, 0, packet, HEAD_SIZE, HEADER_SIZE);
		int pos = HEAD_SIZE + HEADER_SIZE;
		ID[] ids = ID.values ();
		int rdVal = 0;
		byte[] tmp;
		for (ID id : ids) {
			tmp = param.getBytes(id);
			if(tmp != null) {
				int len = tmp.length;
				if(len <=0 ) {
					error = DecodeStates.DATA_LEN_ERROR;
					return null;
				} 
				
				if(len > packet.length - pos - HEAD_SIZE - CRC_SIZE) {
					pars.put(id.getValue (), tmp);
				} else {
					packet[pos++] = (byte) (id.getValue() & 0xFF);
					packet[pos++] = (byte) (len & 0xFF);
					packet[pos++] = (byte) ((len >> 8) & 0xFF);
					System.arraycopy(tmp, 0, packet, pos, len);
					pos += len;
				}
			}
		}
		if(!pars.isEmpty ()) {
			Set<Integer> set =	new TreeSet<Integer>(pars.keySet());
			for (Integer key : set) {
				rdVal = packet.length - pos - HEAD_SIZE - HEAD_SIZE;
				if(rdVal <= 0) {
					break;
				}
				tmp = pars.get (key);
				
				if(tmp != null) {
					if(tmp.length < rdVal) {
						packet[pos++] = (byte) (ID.valueOf(key).getValue() & 0xFF);
						packet[pos++] = (byte) (tmp.length & 0xFF);
						packet[pos++] = (byte) ((tmp.length >> 8) & 0xFF);
						System.arraycopy(tmp, 0, packet, pos, tmp.length);
						pars.remove(key);
						pos += tmp.length;
						continue;
					}
					// поле не помещается: пишется часть, остаток уходит в следующий пакет
					packet[pos++] = (byte) (ID.valueOf(key).getValue() & 0xFF);
					packet[pos++] = (byte) (--rdVal & 0xFF);
					packet[pos++] = (byte) ((rdVal >> 8) & 0xFF);
					System.arraycopy(tmp, 0, packet, pos, rdVal);
					tmp = new byte[tmp.length - rdVal];
					System.arraycopy(pars.get(key), rdVal, tmp, 0, tmp.length);
					pars.put(key, tmp);
					pos += rdVal;
					break;
				}
			}
		}
		if(pars.isEmpty()) {
			System.arraycopy(lastHeader, 0, packet, HEAD_SIZE, HEADER_SIZE);
		}
		packet[1] = (byte) (pos - HEAD_SIZE & 0xFF);
		packet[2] = (byte) ((pos - HEAD_SIZE >> 8) & 0xFF);
		byte[] crc = CrcHelper.GetCrc16Msb (packet, 0, pos);
		packet[pos++] = crc[0];
		packet[pos++] = crc[1];
		byte[] pckt = new byte[pos];
		System.arraycopy(packet, 0, pckt, 0, pos);
		packets.add(pckt);
		while (!pars.isEmpty()) {
			packet = new byte[65535];
			packet[0] = SOH;
			System.arraycopy(header, 0, packet, HEAD_SIZE, HEADER_SIZE);
			pos = HEAD_SIZE + HEADER_SIZE;
			Set<Integer> set =	new TreeSet<Integer>(pars.keySet());
			for (Integer key : set) {
				rdVal = packet.length - pos - HEAD_SIZE - HEAD_SIZE;
				if(rdVal <= 0) {
					break;
				}
				tmp = pars.get (key);
				if(tmp == null) {
					continue;
				}
				if(tmp.length < rdVal) {
					packet[pos++] = (byte) (ID.valueOf(key).getValue() & 0xFF);
					packet[pos++] = (byte) (tmp.length & 0xFF);
					packet[pos++] = (byte) ((tmp.length >> 8) & 0xFF);
					System.arraycopy(tmp, 0, packet, pos, tmp.length);
					pars.remove(key);
					pos += tmp.length;
					continue;
				}
				packet[pos++] = (byte) (ID.valueOf(key).getValue() & 0xFF);
				packet[pos++] = (byte) (--rdVal & 0xFF);
				packet[pos++] = (byte) ((rdVal >> 8) & 0xFF);
				System.arraycopy(tmp, 0, packet, pos, rdVal);
				tmp = new byte[tmp.length - rdVal];
				System.arraycopy(pars.get(key), rdVal, tmp, 0, tmp.length);
				pars.put(key, tmp);
				pos += rdVal;
				break;
			}
			if(pars.isEmpty()) {
				System.arraycopy(lastHeader, 0, packet, HEAD_SIZE, HEADER_SIZE);
			}
			packet[1] = (byte) (pos - HEAD_SIZE & 0xFF);
			packet[2] = (byte) ((pos - HEAD_SIZE >> 8) & 0xFF);
			crc = CrcHelper.GetCrc16Msb (packet, 0, pos);
			packet[pos++] = crc[0];
			packet[pos++] = crc[1];
			if(pars.isEmpty()) {
				pckt = new byte[pos];
				System.arraycopy(packet, 0, pckt, 0, pos);
				packets.add(pckt);
				break;
			}
			pckt = new byte[pos];
			System.arraycopy(packet, 0, pckt, 0, pos);
			packets.add(pckt);
		}
		return packets.toArray(new byte[][] {});
	}

	
	/**
	 * Открытие подключения к устройству
	 * @return флаг успеха подключения(true - в случае успеха)
	 */
	public boolean open () {

		boolean result = false;
		
		result = device.open ();
				if(result) {
					deviceNotification.subscribe(this);

					error = DecodeStates.OK;
				} else {
					error = DecodeStates.DEVICE_ERROR;
				}
			
		return result;
	}

	
	/**
	 * Принимает кодовую комбинацию по протоколу SA
	 * @param param - структура SA-HASH 
	 * @return возвращает ошибку(константное)
	 */
	public DecodeStates receiveSA (SAParam param) {
		if(param != null) {
			// накопленные данные пакетов SOH
			byte[] sohData = null;
			byte tmp[] = {0};
			byte[] lengthByte = {0, 0};
			int wait = parameters.getWaitPacket () * 1000;
			int countNAK = NAK_COUNT;
			CENTER_LOOP:
			while (countNAK > 0) {
				long sysTime = System.currentTimeMillis () + wait;
				while (true) {
					READ_BLOCK: {
						if(sysTime > System.currentTimeMillis() && !isCancelled()) {
							if(device.read (tmp) == 1) {
								if(tmp[0] == STX || tmp[0] == SOH) {
									if(device.read (lengthByte) == LEN_SIZE) {
										int dataSize = Utils.binToInt (lengthByte, 0, LEN_SIZE);
										int size = dataSize + HEAD_SIZE;
										int packageSize = size + CRC_SIZE;
										if(packageSize > 65535) {
											return error = DecodeStates.DATA_LEN_ERROR;
										}
										// прочитать пакет по его размеру
										byte[] packet = new byte[packageSize];
										packet[0] = tmp[0];
										packet[1] = lengthByte[0];
										packet[2] = lengthByte[1];
										int pos = HEAD_SIZE;
	
										do {
											byte[] buffer = new byte[packet.length - pos];
											int read = device.read (buffer);
											
											if(read > 0) {
												System.arraycopy(buffer, 0, packet, pos, read);
												pos += read;
												
												if(pos == packet.length) {
													byte[] crcIn = Arrays.copyOfRange (packet, pos - CRC_SIZE, pos);
													
													byte[] crc = CrcHelper.GetCrc16Msb (packet, 0, size);
													if(crc == null || !Arrays.equals (crc, crcIn)) {
														error = DecodeStates.CRC_ERROR;
														break READ_BLOCK;
													}
													error = DecodeStates.OK;
													try {
														if(tmp[0] == STX) {
															param.init(packet, HEAD_SIZE, dataSize);
															error = DecodeStates.OK;// пакет разбирается в SAClient
															if(waitCustomCommand && isCustomCommand (param)) {
																setWaitCustomCommand (false);
															}
															return error;
														}
														// параметры оказались больше 64K
														if(tmp[0] == SOH) {
															int headerLen = Utils.binToInt (packet, HEAD_SIZE, LEN_SIZE);
															if(headerLen < 0 || HEAD_SIZE + LEN_SIZE + headerLen > size) {
																return error = DecodeStates.PACKET_ERROR;
															}
															SAParam sohHeader = new SAParam();
															sohHeader.init(packet, HEAD_SIZE + LEN_SIZE, headerLen);
															String packets = sohHeader.getString(SAParam.ID.SAF_TRX_ADD_AMOUNT);
															if(packets != null && !packets.isEmpty ()
																	&& (Integer.parseInt (packets) == 1
																	|| Integer.parseInt (packets) == 2)) {
																if(error == DecodeStates.OK) {
																	String remaining = sohHeader.getString(SAParam.ID.SAF_02_NOT_USED);
																	if(remaining != null && !remaining.isEmpty ()) {
																		headerLen += HEAD_SIZE + LEN_SIZE;
																		int partSize = packageSize - headerLen - CRC_SIZE;
																		if(sohData == null) {
																			sohData = new byte[partSize];
																			System.arraycopy(packet, headerLen, sohData, 0, partSize);
																		} else {
																			byte[] tmp1 = new byte[sohData.length + partSize];
																			System.arraycopy(sohData, 0, tmp1, 0, sohData.length);
																			System.arraycopy(packet, headerLen, tmp1, sohData.length, partSize);
																			sohData = tmp1;
																		}
																		// последний пакет: полное чтение
																		if(Integer.parseInt (remaining) == 0) {
																			param.init(sohData, 0, sohData.length);
																			return error = DecodeStates.OK;
																		}
																		error = sendACK();
																		sysTime = System.currentTimeMillis () + wait;
																		break;
																	}
																	return error = DecodeStates.PACKET_ERROR;
																}
																return error;
															}
															return error = DecodeStates.PACKET_ERROR;
														}
													} catch (Exception e) {
														error = DecodeStates.PACKET_ERROR;
														this.errorDescription = e.getMessage();
														return error;
													}
												}
											} else if(read < 0){
												if(device.getError () != ErrorNetwork.TIMEOUT) {
													return error = DecodeStates.DEVICE_ERROR;
												}
												if(sysTime - System.currentTimeMillis () > 5000) {
													logger.v("sets read timeout = 5 sec");
													sysTime = System.currentTimeMillis() + 5000;
												}
											} 
										} while (sysTime > System.currentTimeMillis () && !isCancelled());
										continue;
									}
									if(device.getError () != ErrorNetwork.TIMEOUT) {
										return error = DecodeStates.DEVICE_ERROR;
									}
								} else if(tmp[0] == EOT){
									return error = DecodeStates.ERR_EOT;
								}
							} else if(device.getError () != ErrorNetwork.TIMEOUT) {
								return error = DecodeStates.DEVICE_ERROR;
							}
							continue;
						}
					}
					if(sysTime <= System.currentTimeMillis()) {
						error = DecodeStates.TIMEOUT;
						break CENTER_LOOP;
					} 
					
					if(isCancelled()) {
						error =  getErrorIfCancel ();
						break CENTER_LOOP;
					} 
					if(error == DecodeStates.CRC_ERROR) {
						sendNAK ();
						countNAK--;
						break;
					} 
					break CENTER_LOOP; 
				}
			}
		} 
		return error;
	}

	
	/**
	 * Посылка подтверждения чтения устройством
	 * @return успех посылки
	 */
	public DecodeStates sendACK () {
		if(!waitCustomCommand) {
			if(device.write(ack) <= 0) {
				return error = DecodeStates.ACK_ERROR;
			}
			return DecodeStates.OK;
		}
		return DecodeStates.DATA_ERROR;
	}


	/**
	 * Посылка подтверждения нечтения устройством
	 * @return успех посылки
	 */
	public DecodeStates sendNAK () {
		if(device.write(nak) <= 0) {
			return error = DecodeStates.ACK_ERROR;
		}
		return DecodeStates.OK;
	}
	
	/**
	 * Посылка подтверждения окончания записи
	 * @param result - если true и ошибок нет, перед EOT посылаются ACK
	 * @return успех посылки
	 */
	public boolean sendEOT (boolean result) {
		if(device.isInit() && device.isOpen() && error != DecodeStates.ERR_EOT) {
			logger.d("" + name);
			
			try {
				if(error == DecodeStates.OK && result) {
					int acks = 1;
					if(parameters.isTripleACK()) {
						acks = 3;
					}
					for (int i = 0; i < acks; i++) {
						if(sendACK () == DecodeStates.OK) {
							Thread.sleep(100);
						} else {
							break;
						}
					}
				} 
				device.write(eot);
				Thread.sleep(100);
				return true;
			} catch (InterruptedException e) {
				error = DecodeStates.ACK_ERROR;
			}
		}
		return false;
	}

	
	/**
	 * Посылка SA-команды на устройтво
	 * @param param - свойства команды
	 * @return успех посылки
	 */
	public DecodeStates sendSA (SAParam param) {
		return sendSA(param, true);
	}


	/**
	 * Посылка SA-команды на устройтво
	 * @param param - свойства команды
	 * @param needACK - требуется ли ACK
	 * @return успех посылки
	 */
	public DecodeStates sendSA (SAParam param, boolean needACK) {
		
		if(param != null) {
			byte packets [] [] = new byte[1][];
			if(param.getSize () > 65535) {
				packets = makePacketWithSOH(param);
			} else {
				packets[0] = makePacket(param);
				if(packets[0] == null) {
					packets = null;
				}
			}
			if(packets != null) {
				int indx = 0;
				int i = 0;
				do {
					if(device.write(packets[indx]) == packets[indx].length) {
						if(!needACK) {
							error = DecodeStates.OK;
							break;
						}
						i++;
						error = DecodeStates.ACK_ERROR;
						byte tmp[] = {0};
						int wait = parameters.getWaitACK () * 1000 ;
						long sysTime = System.currentTimeMillis ();
						sysTime += wait;
						do {
							if(device.read (tmp) == 1){
								if(tmp[0] == ACK) {
									error = DecodeStates.OK;
									indx++;
									if(indx == packets.length) {
										if(logger.isLoggable (LogLevel.DEBUG)) {
											logger.d("Written" + param.toString ());
										}
										return error;
									}
									error = DecodeStates.OK_PARTIAL;
									i = 0; // попытки считаются для каждого пакета
								} else if(tmp[0] == NAK) {
									error = DecodeStates.NAK_ERROR;
								} else if(tmp[0] == EOT ){
									error = DecodeStates.ERR_EOT;
								} else {
									return error;
								}
								break;
							}
						} while ((device.getError ()== ErrorNetwork.OK
								|| device.getError ()== ErrorNetwork.TIMEOUT)
								&& sysTime > System.currentTimeMillis()
								&& !isCancelled());
						if(sysTime > System.currentTimeMillis() && isCancelled()) {
							error =  getErrorIfCancel ();
						} 
					} else {
						error = DecodeStates.DEVICE_ERROR;
					}
				} while (i < ACK_COUNT
						&& (error == DecodeStates.NAK_ERROR || error == DecodeStates.OK_PARTIAL));
			}
		}
		return error;
	}
	

	/**
	 * Устанавливает класс пользователя (для команд)
	 * @param customCommand - класс пользователя
	 */
	public void setCustomCommand (CustomCommand customCommand) {
		if(customCommand != null) {
			this.customCommand = customCommand;
			this.customCommand.setReconnectionDelay (parameters != null ? parameters.getReconnectionDelay () * 1000 : 0);
			this.customCommand.setConnectTimeOut (parameters != null ? parameters.getConnectTimeOut() * 1000 : 0);
		}
	}
	
	
	/**
	 * Устанавливает флаг ожидания пользовательской команды
	 * @param b - true - ожидать пользовательскую команду
	 */
	public void setWaitCustomCommand (boolean b) {
		if(b != waitCustomCommand) {
			waitCustomCommand = b;
		}
	}
	
	
	/**
	 * Возвращает параметры устройства
	 * @return параметры устройства
	 */
	public DeviceParameters getParameters () {
		return parameters;
	}

	@Override
	public void notification() {
		cancel ();
		if(device.isInit ()) {
			device.close();
		}
	}


	public IDevice getDevice() {
		return device;
	}

}
